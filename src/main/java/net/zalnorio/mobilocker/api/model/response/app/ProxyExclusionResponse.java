package net.zalnorio.mobilocker.api.model.response.app;

import java.util.List;

/**
 * Sites the server wants left out of the device's global proxy, added to the built-in list.
 */
public class ProxyExclusionResponse {
    /**
     * Null when the server sends no exclusions field.
     */
    public List<String> exclusions;
}
