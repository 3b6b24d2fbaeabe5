package com.elberen.blazesv.entity.api.dto.dsl;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The response of a transaction. When binary is true, content holds Base64 text bytes; otherwise the raw body.
 */
@Data
@NoArgsConstructor
public class ResponseDsl {
    private int status;
    private String statusMessage;
    private boolean binary;
    private byte[] content;
    private String charset = "UTF-8";
    private List<HttpHeader> headers = new ArrayList<>();
    private String proxyUrl;

    /** Copies every field; the headers are copied too, so the copy can be changed alone. */
    public ResponseDsl(ResponseDsl source) {
        this.status = source.status;
        this.statusMessage = source.statusMessage;
        this.binary = source.binary;
        this.content = source.content == null ? null : source.content.clone();
        this.charset = source.charset;
        this.headers = source.headers.stream().map(h -> new HttpHeader(h.getName(), h.getValue()))
                .collect(Collectors.toCollection(ArrayList::new));
        this.proxyUrl = source.proxyUrl;
    }
}
