// Stand-in for the Samsung Knox SDK (a device API, not available here): GlobalProxy.
// No Knox licence is ever active, so every policy call is refused as on a Knox device.
package com.samsung.android.knox.net;

/**
 * The device-wide proxy.
 */
public class GlobalProxy {

    public int setGlobalProxy(ProxyProperties properties) {
        throw new SecurityException("No active Knox licence");
    }

    public ProxyProperties getGlobalProxy() {
        throw new SecurityException("No active Knox licence");
    }
}
