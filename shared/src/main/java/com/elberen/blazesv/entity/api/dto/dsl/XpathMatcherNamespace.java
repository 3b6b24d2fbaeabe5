/*
 * Lombok data holder pairing a prefix with a uri; its constructors take no fields or both.
 */
package com.elberen.blazesv.entity.api.dto.dsl;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class XpathMatcherNamespace {
    private String prefix;
    private String uri;
}
