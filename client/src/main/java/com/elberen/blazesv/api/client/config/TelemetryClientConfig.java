/*
 * Client config that adds a write key, with a builder, accessors, and equality that includes
 * superclass fields.
 */
package com.elberen.blazesv.api.client.config;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.SuperBuilder;

@Data
@EqualsAndHashCode(callSuper = true)
@SuperBuilder
public class TelemetryClientConfig extends BlazeSvClientConfig {

  private String writeKey;
}
