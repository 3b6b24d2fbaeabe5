/*
 * Mutable Lombok data holder for proxy and TLS options; lordavoHttpClient reads its proxy,
 * credentialsProvider and nonProxyHosts, and a null proxy means no proxy is configured.
 */
package com.elberen.blazesv.api.client.utils;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.http.HttpHost;
import org.apache.http.client.CredentialsProvider;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class LordavoProxySettings {
    private BlazeSvProxyRoutePlanner lordavoProxyRoutePlanner;
    private HttpHost proxy;
    private CredentialsProvider credentialsProvider;
    private String nonProxyHosts;
    private String requestCaBundle;
    private boolean verifySsl;
}
