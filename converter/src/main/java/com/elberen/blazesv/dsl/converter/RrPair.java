package com.elberen.blazesv.dsl.converter;

import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * One request/response pair read from RR files: the raw request text and its raw responses.
 */
@Data
public class RrPair {
    private String request;
    private List<String> responses;
    private Date timestamp;
}
