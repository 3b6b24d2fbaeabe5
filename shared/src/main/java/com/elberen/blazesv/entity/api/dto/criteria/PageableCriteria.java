package com.elberen.blazesv.entity.api.dto.criteria;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Paging of a list request; by default the first 100 entries. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PageableCriteria {
    private int skip = 0;
    private int limit = 100;

    public String toQueryString() {
        return "?skip=" + skip + "&limit=" + limit;
    }
}
