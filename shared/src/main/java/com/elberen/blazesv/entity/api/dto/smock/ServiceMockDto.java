package com.elberen.blazesv.entity.api.dto.smock;

import lombok.Data;
import lombok.NoArgsConstructor;

/** A mock service: a deployable set of transactions of one service. */
@Data
@NoArgsConstructor
public class ServiceMockDto {
    private Long id;
    private String name;
    private Long serviceId;
    private String status;
    private String endpoint;
}
