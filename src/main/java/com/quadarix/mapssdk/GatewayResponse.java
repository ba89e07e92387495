package com.quadarix.mapssdk;

/**
 * The gateway's answer, also stored as the gateway cache file.
 */
final class GatewayResponse {
    String[] urls;
    String name;

    public GatewayResponse() {
    }
}
