package net.zalnorio.mobilocker.api.model.response.app;

import java.util.ArrayList;
import java.util.List;

/**
 * VPN settings of the device: the split list, which routes groups of apps through given proxy
 * servers. Server id -1 keeps its apps out of the VPN, id -2 sends them to the local filter.
 */
public class VpnSettingsResponse {
    public SplitList split;

    /**
     * A concrete subclass lets Gson read the element type of the JSON array.
     */
    public static class SplitList extends ArrayList<AppServers> {
    }

    public static class AppServers {
        /**
         * Starts empty when the JSON has no apps field.
         */
        public List<String> apps = new ArrayList<>();
        public Server server;

        public static class Server {
            public int id;
            public String address;
            public int port;
            /** 0 is an HTTP proxy, any other value SOCKS. */
            public int type;
            public String username;
            public String password;
        }
    }
}
