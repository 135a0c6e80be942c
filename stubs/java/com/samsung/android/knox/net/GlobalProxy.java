// Stand-in for the Samsung Knox SDK (a device API, not available here): GlobalProxy.
// It keeps the proxy the app sets; null clears it.
package com.samsung.android.knox.net;

/**
 * The device-wide proxy.
 */
public class GlobalProxy {

    /** Result codes of setGlobalProxy. */
    public static final int ERROR_NONE = 1;

    private ProxyProperties proxy;

    public int setGlobalProxy(ProxyProperties properties) {
        proxy = properties;
        return ERROR_NONE;
    }

    public ProxyProperties getGlobalProxy() {
        return proxy;
    }
}
