/* Stand-in for the CodeSV library's HTTP header (CodeSV is not on Maven Central): name and value. */
package com.ca.codesv.protocols.http;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class HttpHeader {
    private String name;
    private String value;
}
