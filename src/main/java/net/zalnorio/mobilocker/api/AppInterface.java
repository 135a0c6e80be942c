package net.zalnorio.mobilocker.api;

import java.util.List;

import net.zalnorio.mobilocker.api.model.response.app.ProxyExclusionResponse;
import net.zalnorio.mobilocker.api.model.response.app.VpnSettingsResponse;
import net.zalnorio.mobilocker.db.model.ServerApp;
import net.zalnorio.mobilocker.helper.update.VersionInfo;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Calls of the management server, each for the device given by its uuid. Paths are relative to
 * the base URL of ApiClient.
 */
public interface AppInterface {

    /**
     * The device settings come back as a VersionInfo.
     */
    @GET("device/settings")
    Call<VersionInfo> getSettings(@Query("uuid") String uuid);

    @GET("device/apps")
    Call<List<ServerApp>> getServerApps(@Query("uuid") String uuid);

    @GET("device/vpn")
    Call<VpnSettingsResponse> getVpnSettings(@Query("uuid") String uuid);

    @GET("device/proxy/exclusions")
    Call<ProxyExclusionResponse> getProxyExclusion(@Query("uuid") String uuid);

    @FormUrlEncoded
    @POST("device/apps/unblock")
    Call<Void> requestUnblock(@Field("uuid") String uuid, @Field("package") String packageName);

    /**
     * These notices carry only the uuid in the query string and no body; the Void answer is
     * ignored.
     */
    @POST("device/admin/gained")
    Call<Void> notifyDeviceAdminGained(@Query("uuid") String uuid);

    @POST("device/admin/lost")
    Call<Void> notifyDeviceAdminLost(@Query("uuid") String uuid);

    @POST("device/vpn/bypass")
    Call<Void> vpnRestrictionsDisabled(@Query("uuid") String uuid);

    @POST("device/proxy/bypass")
    Call<Void> globalProxyBypassEnabled(@Query("uuid") String uuid);

    @POST("device/proxy/failed")
    Call<Void> globalProxySetupFailed(@Query("uuid") String uuid);
}
