// Stand-in for the Samsung Knox SDK (a device API, not available here): AuthConfig.
package com.samsung.android.knox.net;

/**
 * Credentials for a proxy, optionally tied to one host and port.
 */
public class AuthConfig {

    private final String hostname;
    private final int port;
    private final String username;
    private final String password;

    public AuthConfig(String hostname, int port, String username, String password) {
        this.hostname = hostname;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    public AuthConfig(String username, String password) {
        this(null, -1, username, password);
    }
}
