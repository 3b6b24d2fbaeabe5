package com.elberen.blazesv.entity.api.dto.smock;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/** A mock service deployed from a MAR through an SV bridge. */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class ServiceMockMarDto extends ServiceMockDto {
    private Long bridgeId;
}
