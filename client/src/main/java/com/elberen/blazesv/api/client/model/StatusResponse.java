package com.elberen.blazesv.api.client.model;

import com.elberen.blazesv.entity.api.dto.enums.HttpStatus;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class StatusResponse<T> extends Response<T> {

    private int statusCode;

    /**
     * Reads the raw field, so a missing status (0) counts as unsuccessful.
     */
    public boolean isSuccessful() {
         return this.statusCode >= 200 && this.statusCode < 300;
    }

    /**
     * Codes HttpStatus.valueOf rejects are reported as 400, while the field keeps its raw value.
     */
    public int getStatusCode() {
        try {
            HttpStatus.valueOf(this.statusCode);
        } catch (Exception e) {
            // This can happen since if statusCode is not present/parsed, it will return 0
            return 400;
        }
        // Return the code otherwise
        return this.statusCode;
    }
}
