package com.elberen.blazesv.entity.api.dto;

import com.elberen.blazesv.entity.api.dto.dsl.GenericDsl;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One transaction of a service: its name and its generic DSL. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TransactionDto {
    private Long id;
    private Long serviceId;
    private String name;
    private GenericDsl dsl;
}
