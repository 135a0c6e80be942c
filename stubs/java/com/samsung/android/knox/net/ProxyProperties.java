// Stand-in for the Samsung Knox SDK (a device API, not available here): ProxyProperties.
package com.samsung.android.knox.net;

import java.util.ArrayList;
import java.util.List;

/**
 * A proxy description: a PAC URL, or a host and port with exclusions, and optional credentials.
 */
public class ProxyProperties {

    private String pacFileUrl;
    private String hostname;
    private int portNumber;
    private List<String> exclusionList = new ArrayList<>();
    private List<AuthConfig> authConfigList = new ArrayList<>();

    public void setPacFileUrl(String url) {
        pacFileUrl = url;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public void setPortNumber(int port) {
        portNumber = port;
    }

    public void setExclusionList(List<String> exclusions) {
        exclusionList = new ArrayList<>(exclusions);
    }

    public void setAuthConfigList(List<AuthConfig> configs) {
        authConfigList = new ArrayList<>(configs);
    }
}
