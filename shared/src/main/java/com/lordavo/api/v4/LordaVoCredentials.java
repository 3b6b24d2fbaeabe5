package com.lordavo.api.v4;

import java.util.List;

import javax.servlet.http.Cookie;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** How a call is authenticated towards the API: an API key pair, or the caller's session cookies. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LordaVoCredentials {
    private String apiKeyId;
    private String apiKeySecret;
    private List<Cookie> cookies;

    public boolean hasApiKeys() {
        return apiKeyId != null && apiKeySecret != null;
    }

    public boolean hasCookies() {
        return cookies != null && !cookies.isEmpty();
    }
}
