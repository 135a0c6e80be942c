/*
 * Gson model of version and deprecation data; new_url lacks @Expose, so Gson skips it when limited
 * to exposed fields.
 */
package net.zalnorio.mobilocker.helper.update;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.Map;

public class VersionInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    @Expose
    public Map<String, String> values;
    @Expose
    public Long deprecation_time;
    @Expose
    public Long warn_time;
    @Expose
    public Long server_time;
    @Expose
    public Boolean deprecated;

    public String new_url;
}
