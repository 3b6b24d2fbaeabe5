/* Stand-in for the CodeSV library's response message (CodeSV is not on Maven Central). */
package com.ca.codesv.protocols.http.fluent.impl;

import java.nio.charset.Charset;
import java.util.List;

import com.ca.codesv.protocols.http.HttpHeader;

import lombok.Getter;

@Getter
public class HttpResponseMessageImpl {
    private final int status;
    private final List<HttpHeader> headers;
    private final byte[] body;
    private final Charset bodyCharset;
    private final boolean binary;

    /** The delay and the last two flags are not used by this stand-in. */
    public HttpResponseMessageImpl(int status, List<HttpHeader> headers, byte[] body, Charset bodyCharset,
                                   long delay, boolean binary, boolean unused1, boolean unused2) {
        this.status = status;
        this.headers = headers;
        this.body = body;
        this.bodyCharset = bodyCharset;
        this.binary = binary;
    }
}
