package com.elberen.blazesv.entity.api.dto.blazedata;

import lombok.Data;
import lombok.NoArgsConstructor;

/** The JSON:API style envelope of a data-model request: {"data": {"type": ..., "attributes": ...}}. */
@Data
@NoArgsConstructor
public class BlazeDataBaseDto<T> {
    private BlazeDataBodyDto<T> data;

    @Data
    @NoArgsConstructor
    public static class BlazeDataBodyDto<T> {
        private String type;
        private T attributes;
    }
}
