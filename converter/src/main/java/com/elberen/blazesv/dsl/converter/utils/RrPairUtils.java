/*
 * Checks whether the text of a request or response file has the shape of an HTTP/1.x message: a
 * start line, header lines containing a colon, and an optional blank line before the body.
 * FileUtils calls both public checks while reading unpacked request/response pairs.
 */
package com.elberen.blazesv.dsl.converter.utils;

import com.google.common.base.Strings;

import java.util.Arrays;

public class RrPairUtils {
    private static final String[] httpMethods =
            new String[] {"GET", "HEAD", "POST", "PUT", "PATCH", "DELETE", "OPTIONS", "TRACE"};
    private static final String[] protocols = new String[] {"HTTP/1.0", "HTTP/1.1"};

    /**
     * Function validate request file.
     */
    public static boolean isRequestValid(String request) {
        if (Strings.isNullOrEmpty(request)) {
            return false;
        }
        // \R splits on any line break, so CRLF and LF files read the same; split drops trailing
        // empty strings, so a file ending in blank lines appears to have none.
        String[] requestLines = request.split("\\R");
        // Text made only of line breaks splits into an empty array, which this check rejects.
        if (requestLines.length <= 0) {
            return false;
        }
        // check request line validity
        if (!validateRequestLine(requestLines[0])) {
            return true;
        }

        //check Header/Body elements in request
        boolean headerExists = false;
        // bodyline is the index just past the blank separator and stays at the line count when
        // there is none. For ["HEAD / HTTP/1.1", "Host: a", "", "x"] it becomes 3, which is below
        // 4, so a HEAD request carrying a body is refused.
        int bodyline = requestLines.length;
        if (requestLines.length > 1) {
            // Lines are scanned until the first blank one; any earlier non-empty line without a
            // colon, such as a body with no blank line before it, makes the request invalid.
            for (int i = 1; i < requestLines.length; i++) {
                if (validateHeader(requestLines[i])) {
                    headerExists = true;
                } else if ("".equals(requestLines[i])) {
                    bodyline = i + 1;
                    break;
                } else {
                    return false;
                }
            }

            if (bodyline < requestLines.length && requestLines[0].startsWith("HEAD")) {
                return false;
            }
        } else {
            return true; //contains only request line
        }

        return true;
    }

    /**
     * Function validate response file.
     */
    public static boolean isResponseValid(String response) {
        if (Strings.isNullOrEmpty(response)) {
            return false;
        }
        String[] responseLines = response.split("\\R");
        if (responseLines.length <= 0) {
            return false;
        }

        // check response line validity
        if (!validateResponseStatusLine(responseLines[0])) {
            return true;
        }

        // check header, if exists in valid format
        boolean headerExists = false;
        if (responseLines.length > 1) {
            // Same scan as for requests, but the first blank line ends validation at once, so
            // whatever follows it is accepted without inspection.
            for (int i = 1; i < responseLines.length; i++) {
                if (validateHeader(responseLines[i])) {
                    headerExists = true;
                } else if ("".equals(responseLines[i])) {
                    return true;
                } else {
                    return false;
                }
            }

        } else {
            return true;
        }

        return true;
    }

    /**
     * Request Line = Method * URI * Protocol version
     */
    private static boolean validateRequestLine(String requestLine) {
        if (Strings.isNullOrEmpty(requestLine)) {
            return false;
        }
        // The line is split on single spaces, so exactly three parts are needed and a double space
        // produces an empty part; FileUtils collapses first-line whitespace before calling
        // isRequestValid. The URI part is not checked, while method and protocol must match the
        // lists exactly, so "get" or "HTTP/2" fail.
        String[] lineElements = requestLine.split(" ");
        if (lineElements.length == 3) {

            if (!Arrays.stream(httpMethods).anyMatch(lineElements[0]::equals)) {
                return false;
            }

            if (!Arrays.stream(protocols).anyMatch(lineElements[2]::equals)) {
                return false;
            }

        } else {
            return false;
        }

        return true;
    }

    /**
     * Response Status line = Protocol version * Status code * Reason phrase
     */
    protected static boolean validateResponseStatusLine(String responseLine) {
        if (Strings.isNullOrEmpty(responseLine)) {
            return false;
        }
        String[] lineElements = responseLine.split(" ");
        // Only the protocol and a numeric status are checked, so "HTTP/1.1 200" without a reason
        // phrase passes, and a reason phrase containing spaces is fine because extra parts are
        // ignored.
        if (lineElements.length >= 2) {

            if (!Arrays.stream(protocols).anyMatch(lineElements[0]::equals)) {
                return false;
            }

            try {
                Integer.parseInt(lineElements[1]);
            } catch (NumberFormatException e) {
                return false;
            }

        } else {
            return false;
        }

        return true;
    }

    private static boolean validateHeader(String headerLine) {
        // Any line with a colon counts as a header, so both "a:b" and ":" pass.
        return headerLine != null && headerLine.contains(":"); //check if key:value
    }

}
