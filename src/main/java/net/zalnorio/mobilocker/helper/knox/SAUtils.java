/*
 * Applies device restrictions through the Knox SDK, driven by the app's preferences. startKNOX is
 * the entry point: when the build enables Knox and the device's Knox API level is high enough, it
 * stores the shared EnterpriseDeviceManager in Constants.edm, activates the license and then runs
 * applyKNOX, which calls the restriction helpers in a fixed order. Each helper reads one
 * preference through PrefUtils, gates on isMDMAPISupported, calls a single policy object and
 * catches its own errors, so one refused setting does not stop the rest. App locking first clears
 * the Knox lists and re-enables disabled apps, then disables each server app with status 2. Proxy
 * setup has an automatic (PAC) stage and a static stage; the static stage waits for a server
 * request.
 */
package net.zalnorio.mobilocker.helper.knox;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.CountDownTimer;
import android.util.Log;
import android.widget.Toast;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.datetime.DateTimePolicy;
import com.samsung.android.knox.keystore.CertificateProvisioning;
import com.samsung.android.knox.license.EnterpriseLicenseManager;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;
import com.samsung.android.knox.net.AuthConfig;
import com.samsung.android.knox.net.ProxyProperties;
import com.samsung.android.knox.net.wifi.WifiPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.api.ApiClient;
import net.zalnorio.mobilocker.api.AppInterface;
import net.zalnorio.mobilocker.api.model.response.app.ProxyExclusionResponse;
import net.zalnorio.mobilocker.db.DatabaseHelper;
import net.zalnorio.mobilocker.db.model.ServerApp;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.app.AppHelper;
import net.zalnorio.mobilocker.helper.debug.Logger;
import net.zalnorio.mobilocker.helper.device.admin.CertUtils;
import net.zalnorio.mobilocker.helper.device.admin.DeviceOwnerUtils;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Utility class that helps you use KNOX SDK API
 */
public class SAUtils {

    private static final String TAG = "SAUtils";
    /**
     * Points at the default preferences file, reloaded on every activateKNOX call. Its "elm"
     * boolean decides whether license activation is tried again, and nothing in this class writes
     * that flag.
     */
    private static SharedPreferences adminLicensePrefs;
    private static SharedPreferences.Editor adminLicensePrefsEditor;
    public static long localBypassCounter;
    public static long proxyCounter;
    public static CountDownTimer timerLocalFilteringBypass;
    public static CountDownTimer timerProxyBypass;
    public static CountDownTimer timerVpnBypass;
    public static long vpnCounter;

    /**
     * The constructor throws so the class cannot be created even through reflection; every member
     * is static.
     */
    private SAUtils() {
        throw new AssertionError();
    }

    /**
     * The support check passes only when the Knox API level is above 6. Constants.edm must be set
     * before applyKNOX runs because every restriction helper reads it from there, and activation
     * is called first so the license request is made before any policy call.
     */
    public static void startKNOX(Context context){
        // IF KNOX IS SPECIFIED IN THE APP (I.E., COMPILED IN AS A SPECIFIC APP VERSION)
        if(context.getResources().getBoolean(R.bool.enable_knox)){
            Logger.log(TAG, "KNOX SUPPORT IS BUILT INTO THE APP.");
            // CHECK TO SEE IF THE API IS SUPPORTED ON THIS DEVICE
            if(isMDMAPISupported(6)){
                Logger.log(TAG, "KNOX IS SUPPORTED.  Attempting Use.");
                // These Constants fields are process-wide state that the rest of the app reads;
                // when Knox is unsupported only KNOX_AVAILABLE is cleared, and edm keeps whatever
                // value it had before.
                Constants.KNOX_AVAILABLE = true;
                Constants.edm = EnterpriseDeviceManager.getInstance(context);
                Logger.log(TAG, "KNOX Version: " + EnterpriseDeviceManager.getAPILevel());
                SAUtils.activateKNOX(context);
                SAUtils.applyKNOX(context);
            } else {
                Logger.log(TAG, "KNOX IS NOT SUPPORTED.");
                Constants.KNOX_AVAILABLE = false;
            }
        } else {
            Logger.log(TAG, "KNOX SUPPORT IS NOT BUILT IN.");
        }
    }

    /**
     * Sends the stored license key to one of two license managers, unless the "elm" flag already
     * marks it active. The existing comment on the key test chooses the manager: a 40-character
     * key, or any key with a '-', goes to KnoxEnterpriseLicenseManager, while a 64-character key
     * without a '-' goes to EnterpriseLicenseManager. If the SDK classes are missing,
     * NoClassDefFoundError clears both Knox flags in Constants.
     */
    public static void activateKNOX(Context context){
        PrefUtils prefs = new PrefUtils(context);
        adminLicensePrefs    = context.getSharedPreferences("net.zalnorio.mobilocker.locker.prefs.default", 0);
        try {
            // Activation is tried only when the flag is false and the key is not empty. An empty
            // key falls through to the else branch and is only logged, whether or not the flag is
            // set.
            if ((adminLicensePrefs.getBoolean("elm", false) == false) && (prefs.getString(R.string.pref_elm_key,R.string.pref_def_elm_key).length() > 0) ){
                Logger.log(TAG, "ATTEMPTING TO ACTIVATE ELM.");
                String licenseKey = prefs.getString(R.string.pref_elm_key,R.string.pref_def_elm_key);
                // Keys containing a '-' or shorter than 50 characters go to the Knox license manager.
                if ( (licenseKey.contains("-")) || (licenseKey.length() < 50) ){
                    KnoxEnterpriseLicenseManager.getInstance(context).activateLicense(licenseKey);
                }else{
                    EnterpriseLicenseManager.getInstance(context).activateLicense(licenseKey);
                }
            }else{
                if (prefs.getString(R.string.pref_elm_key,R.string.pref_def_elm_key).length() == 0){
                    Logger.log(TAG, "No valid ELM key present.");
                }else{
                    Logger.log(TAG, "ELM ALREADY ACTIVATED.");
                    // TEST_KNOX becomes true only on this path, where the flag was already true
                    // and a key is stored. A fresh activation on this call leaves TEST_KNOX
                    // unchanged.
                    Constants.TEST_KNOX = true;
                }
            }
            Logger.log(TAG, "ELM Key present: " + (prefs.getString(R.string.pref_elm_key,R.string.pref_def_elm_key).length() > 0));
        } catch (NoClassDefFoundError e) {
            Constants.TEST_KNOX = false;
            Constants.KNOX_AVAILABLE = false;
            Logger.log(TAG, "Enterprise License Manager not found on this device.");
        }
    }

    /**
     * Pushes every preference-driven restriction in one pass, so calling it again after a
     * preference change reapplies them all. Each helper returns early when Constants.edm is null
     * and catches its own SDK errors. The catch here only handles a NullPointerException, which
     * ends the remaining steps. setGlobalProxy returns before its static proxy is applied, because
     * that part waits for a network response.
     */
    public static void applyKNOX(Context context){
        try {
            Logger.log(TAG, "KNOX Version: " + EnterpriseDeviceManager.getAPILevel());
            // Stored as text in Constants so other code can report the SDK level without calling
            // the SDK.
            Constants.SAMSUNG_STANDARD_SDK_VERSION = String.valueOf(EnterpriseDeviceManager.getAPILevel());
            blockSafeMode(context, Constants.edm);
            blockMultipleUsers(context, Constants.edm);
            setGlobalProxy(context, Constants.edm);
            blockFactoryReset(context, Constants.edm);
            blockADB(context, Constants.edm);
            blockTimeChange(context, Constants.edm);
            blockScreenCapture(context, Constants.edm);
            blockConfigWifi(context, Constants.edm);
            blockScreenPinning(context, Constants.edm);
            blockInstallUnknownSources(context, Constants.edm);
            blockTethering(context, Constants.edm);
            blockAdminRemoval(context, Constants.edm);
        }catch(NullPointerException e){
            Logger.log(TAG, "NPE: " + e);
        }
    }

    public static void showToast(Context context, String message){
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Rebuilds the app blocks from scratch. On API levels above 11 it first clears both Knox lists
     * and re-enables every disabled app, so apps dropped from the server list become usable again.
     * It then disables each database app with status 2, but only when the remote setting allows
     * it. On level 11 or lower the clearing step is skipped, so earlier blocks stay in place.
     */
    public static void applyKNOXAppLocks(Context context, EnterpriseDeviceManager edm) {
        if(edm == null){return;}
        Logger.log(TAG, "Clearing All KNOX Blocked Apps.");
        PrefUtils prefs = new PrefUtils(context);
        if (isMDMAPISupported(11)){
            clearAllAppPackageNameFromList(edm);
        }
        if (prefs.getBoolean(R.string.pref_enable_samsung_knox_app_lock, R.bool.pref_def_enable_samsung_knox_app_lock)) {
            Logger.log(TAG, "KNOX Blocking Apps is ALLOWED by remote setting");
            Logger.log(TAG, "Contents of New Database");
            DatabaseHelper db = DatabaseHelper.getInstance(context);
            // Each app is disabled through setKNOXLocked one at a time, and its result is not
            // checked, so one failure does not stop the loop.
            for (ServerApp app : db.getServerAppsByStatus(2)) {
                Logger.log(TAG, "Server App Database: " + app.app + " Status: " + app.status);
                setKNOXLocked(context, true, app.app, edm);
            }
        } else {
            Logger.log(TAG, "KNOX Blocking Apps is DISABLED by remote setting");
        }
    }

    /**
     * Enables every package that AppHelper reports as installed and ignores each result. Packages
     * that are disabled but not in that set are left unchanged.
     */
    public static void unlockAllAppKNOX(Context context, EnterpriseDeviceManager edm){
        if(edm == null){return;}
        Set<String> installed = AppHelper.getInstalledPackages(context);
        for(String app : installed){
            setKNOXLocked(context, false, app, edm);
        }
    }

    /**
     * The test is strictly greater than. With a device at level 17, isMDMAPISupported(17) returns
     * false and isMDMAPISupported(16) returns true. An edmVer of zero or less returns true without
     * touching the SDK. When the SDK classes are absent, getAPILevel throws NoClassDefFoundError
     * and the result is false, so callers can use this safely on devices without Knox.
     */
    public static boolean isMDMAPISupported(int edmVer) {
        boolean result = false;
        if (edmVer > 0) {
            try {
                if (EnterpriseDeviceManager.getAPILevel() > edmVer) {
                    result = true;
                }
            } catch (NoClassDefFoundError e) {
                result = false;
            }
        } else {
            result = true;
        }
        Logger.log(TAG, "KNOX: isMDMAPISupported: " + result);
        return result;
    }

    /**
     * Returns the value reported by setDisableApplication. A SecurityException, such as a call
     * made without the needed license or permission, is logged and reported as false.
     */
    private static boolean blockApp(Context context, String appName, EnterpriseDeviceManager edm) {
        if(edm == null){return false;}
        boolean result = false;
        try {
            result = edm.getApplicationPolicy().setDisableApplication(appName);
            if(result){
                Logger.log(TAG, "KNOX Disabling " + appName + " has been successful!");
            }else{
                Logger.log(TAG, "KNOX Disabling " + appName + " has failed");
            }

        } catch (SecurityException e) {
            Logger.log(TAG, "SecurityException: " + e);
        }
        return result;
    }

    /**
     * Mirror of blockApp using setEnableApplication. Only failures are logged, so a successful
     * unlock leaves no log line.
     */
    private static boolean unblockApp(Context context, String appName, EnterpriseDeviceManager edm) {
        if(edm == null){return false;}
        boolean result = false;
        try {
            result = edm.getApplicationPolicy().setEnableApplication(appName);
            if(!result){
                Logger.log(TAG, "KNOX enabling " + appName + " has failed");
            }
        } catch (SecurityException e) {
            Logger.log(TAG, "SecurityException: " + e);
        }
        return result;
    }

    /*-------------------------------------------------------------------------------*/
    private static void blockSafeMode(Context context, EnterpriseDeviceManager edm){
        // A true preference allows safe mode and false blocks it. The boolean returned by
        // allowSafeMode is ignored, so the log shows the requested state, not whether the device
        // accepted it.
        if(edm == null){return;}
        if(isMDMAPISupported(6)){
            PrefUtils prefs = new PrefUtils(context);
            Boolean allowSafeMode = prefs.getBoolean(R.string.pref_key_android_allow_safe_mode, R.bool.pref_def_android_allow_safe_mode);
            RestrictionPolicy restrictionPolicy = edm.getRestrictionPolicy();
            try {
                restrictionPolicy.allowSafeMode(allowSafeMode);
                if(!allowSafeMode){
                    Logger.log(TAG, "KNOX: Safe Mode Blocked");
                }else{
                    Logger.log(TAG, "KNOX: Safe Mode Allowed");
                }
            } catch (SecurityException e) {
                Logger.log(TAG, "BlockSafeMode: SecurityException: " + e);
            } catch (NoSuchMethodError e) {
                Logger.log(TAG, "BlockSafeMode: No Such Method: " + e);
            } catch (UnsupportedOperationException e) {
                Logger.log(TAG, "BlockSafeMode: UnsupportedOperationException: " + e.getMessage());
            }
        }
    }

    /*-------------------------------------------------------------------------------*/
    private static void blockMultipleUsers(Context context, EnterpriseDeviceManager edm){
        if(edm == null){return;}
        PrefUtils prefs = new PrefUtils(context);
        // The preference is read before the version gate, but it is only used when the API level
        // is above 9.
        Boolean allowMultipleUsers = prefs.getBoolean(R.string.pref_key_android_allow_multiple_users, R.bool.pref_def_android_allow_multiple_users);
        if(isMDMAPISupported(9)){
            Logger.log(TAG, "KNOX: Setting multiple user status: " + allowMultipleUsers);
            try {
                // Unlike the safe mode helper, this branches on the returned boolean, so a
                // rejected call is logged whichever direction was requested.
                if(edm.getMultiUserManager().allowMultipleUsers(allowMultipleUsers)){
                    if(!allowMultipleUsers){
                        Logger.log(TAG, "KNOX: Blocked Multiple Users");
                    }else{
                        Logger.log(TAG, "KNOX: Allowing Multiple Users");
                    }
                }else{
                    Logger.log(TAG, "KNOX: Failed to Block Multiple Users");
                }
            } catch (UnsupportedOperationException e) {
                Logger.log(TAG, "BlockMultipleUsers: UnsupportedOperationException: " + e.getMessage());
            } catch (SecurityException e) {
                Logger.log(TAG, "BlockMultipleUsers: SecurityException: " + e.getMessage());
            } catch (NoSuchMethodError e) {
                Logger.log(TAG, "BlockMultipleUsers: No Such Method: " + e);
            } catch (NoClassDefFoundError e) {
                Logger.log(TAG, "BlockMultipleUsers: No Class Def Found: " + e);
            }
        }
    }

    /*-------------------------------------------------------------------------------*/
    private static void clearAllAppPackageNameFromList(EnterpriseDeviceManager edm){
        // Works in two phases. The first clears package names from both Knox lists. The second
        // re-enables every app currently in the disabled state. The second phase runs even if
        // clearing failed or threw, because the first try block only logs.
        if(edm == null){
            Logger.log(TAG, "Knox is not built in: ");
            return;
        }
        ApplicationPolicy appPolicy = edm.getApplicationPolicy();
        try {
            Logger.log(TAG, "KNOX: Try to clear all package names from both whitelist and blacklist");
            if(appPolicy.clearAppPackageNameFromList()) {
                Logger.log(TAG, "KNOX: BOTH LISTS CLEARED.");
            }else{
                Logger.log(TAG, "KNOX: FAILED TO CLEAR LISTS.");
            }
        } catch (SecurityException e) {
            Log.w("MobiLocker", "SecurityException: " + e);
        } catch (NoSuchMethodError e) {
            Log.e("MobiLocker", "No Such Method: " + e);
        } catch (NoClassDefFoundError e) {
            Log.e("MobiLocker", "No Class Def Found: " + e);
        }
        // A null result, or a refused call, means there is nothing to re-enable.
        String [] disabledApps = null;
        try {
            // The false argument requests the apps in the disabled state, which the loop below
            // logs as currently disabled.
            disabledApps = appPolicy.getApplicationStateList(false);
        } catch (SecurityException e) {
            Logger.log(TAG, "SecurityException: " + e);
        }
        if(disabledApps != null){
            for(String app : disabledApps){
                Logger.log(TAG, "KNOX Currently Disabled App: " + app);
                // Each app has its own try block, so a refusal on one package does not stop the
                // others from being enabled.
                try {
                    if(appPolicy.setEnableApplication(app)){
                        Logger.log(TAG, "KNOX Enabled: " + app);
                    }else{
                        Logger.log(TAG, "KNOX Failed to Enabled: " + app);
                    }

                } catch (SecurityException e) {
                    Logger.log(TAG, "SecurityException: " + e);
                } catch (NoSuchMethodError e) {
                    Logger.log(TAG, "No Such Method: " + e);
                } catch (NoClassDefFoundError e) {
                    Logger.log(TAG, "No Class Def Found: " + e);
                }
            }
        }
    }

    /**
     * Locking logs the package before the call; unlocking logs only through unblockApp on failure.
     * Both results are discarded, so callers get no indication of success.
     */
    public static void setKNOXLocked(Context context, boolean isSetLocked, String appName, EnterpriseDeviceManager edm) {
        if(edm == null){return;}
        if (isSetLocked) {
            Logger.log(TAG, "KNOX: MDM LOCKING: " + appName);
            blockApp(context, appName, edm);
        } else {
            unblockApp(context, appName, edm);
        }
    }

    /*-------------------------------------------------------------------------------*/
    public static boolean isGlobalProxySet(EnterpriseDeviceManager edm){
        // Returns true only when the API level is above 17 and the SDK returns non-null proxy
        // properties. A SecurityException leaves proxyProperties null, so a refused read also
        // gives false.
        if(edm == null){return false;}
        boolean status = false;
        ProxyProperties proxyProperties = null;
        if (isMDMAPISupported(17)) {
            try {
                proxyProperties = edm.getGlobalProxy().getGlobalProxy();
            } catch (SecurityException e) {
                Logger.log(TAG, "SecurityException: " + e);
            }
            if (proxyProperties != null) {
                status = true;
            }
        }
        return status;
    }

    /**
     * Checks isGlobalProxySet first so the clear call is made only when a proxy exists. The result
     * is compared with 1 and 0 only; any other return value is not logged.
     */
    public static void disableProxy(EnterpriseDeviceManager edm){
        if(edm == null){return;}
        if (isMDMAPISupported(17)) {
            Logger.log(TAG, "Global Proxy Clear Stage 1");
            boolean isSet = isGlobalProxySet(edm);
            if(isSet){
                // BY SETTING THE PROXY TO NULL, THE PROXY IS CLEARED.
                int ret = edm.getGlobalProxy().setGlobalProxy(null);
                if(ret == 1){
                    Logger.log(TAG, "Global Proxy Clear: SUCCESS");
                }else if(ret == 0){
                    Logger.log(TAG, "Global Proxy Clear: FAILURE");
                }
            } else{
                Logger.log(TAG, "Global Proxy Not Set");
            }
        }
    }

    /**
     * Runs two independent stages, and both may apply. The PAC stage calls the SDK synchronously.
     * The static stage first requests the exclusion list from the server and sets the proxy only
     * in the callback, so when both stages run, the static call is made after the PAC call. The
     * prefs, res and edm captured by the callback are read when the response arrives.
     */
    public static void setGlobalProxy(Context context, EnterpriseDeviceManager edm) {
        if(edm == null){return;}
        Resources res = context.getResources();
        // Read the proxy host name and port number from preference
        PrefUtils prefs = new PrefUtils(context);
        // AUTOMATIC (PAC) PROXY SETTING
        Logger.log(TAG, "Global Proxy PAC: " + prefs.getString(R.string.pref_key_android_enable_global_proxy_pac, R.string.pref_def_android_enable_global_proxy_pac));
        // Three conditions must hold: the PAC preference is not "FALSE" in any letter case, is
        // longer than 5 characters, and the API level is above 20. For example, "false" (5
        // characters) is rejected by both text checks, while a full URL to a .pac file passes.
        if (!prefs.getString(R.string.pref_key_android_enable_global_proxy_pac, R.string.pref_def_android_enable_global_proxy_pac).equalsIgnoreCase("FALSE") && (prefs.getString(R.string.pref_key_android_enable_global_proxy_pac, R.string.pref_def_android_enable_global_proxy_pac).length() > 5) && isMDMAPISupported(20)) {
            Logger.log(TAG, "Attempting to set Automatic Proxy");
            int ret;
            try {
                String pacUrl = prefs.getString(R.string.pref_key_android_enable_global_proxy_pac, R.string.pref_def_android_enable_global_proxy_pac);
                Logger.log(TAG, "Global PAC Url: " + pacUrl);

                // Create ProxyProperties
                ProxyProperties proxyProp = new ProxyProperties();
                proxyProp.setPacFileUrl(pacUrl);

                String username = prefs.getString(R.string.pref_key_android_browser_login_username, R.string.pref_def_android_browser_login_username);
                String password = prefs.getString(R.string.pref_key_android_browser_login_password, R.string.pref_def_android_browser_login_password);
                // Credentials are attached only when both username and password are non-empty. The
                // AuthConfig here reuses the static proxy host and port preferences, while the PAC
                // URL itself comes from a separate preference.
                if(username.length() > 0 && password.length() > 0) {
                    String hostname = prefs.getString(R.string.pref_key_android_enable_global_proxy, R.string.pref_def_android_enable_global_proxy);
                    // A non-numeric port pref throws NumberFormatException, caught below, so no
                    // PAC proxy is set.
                    int port = Integer.parseInt(prefs.getString(R.string.pref_key_android_enable_global_proxy_port, R.string.pref_def_android_enable_global_proxy_port));
                    AuthConfig proxyCred = new AuthConfig(hostname, port, username, password);
                    proxyProp.setAuthConfigList(Arrays.asList(proxyCred));
                }
                // Set the proxy
                ret = edm.getGlobalProxy().setGlobalProxy(proxyProp);
                // Only a 0 result is reported to the server through globalProxySetupFailed with
                // the device uuid; any other non-1 value is neither logged nor reported.
                if(ret == 1){
                    Logger.log(TAG, "Automatic Proxy Set: SUCCESS");
                }else if(ret == 0){
                    Logger.log(TAG, "Automatic Proxy Set: FAILURE");
                    AppInterface apiService = ApiClient.getClient().create(AppInterface.class);
                    ApiClient.updateServer(apiService.globalProxySetupFailed(Constants.uuid));
                }
            } catch (SecurityException e) {
                Logger.log(TAG, "AutomaticProxy: SecurityException: " + e);
            } catch (NoSuchMethodError e) {
                Logger.log(TAG, "AutomaticProxy: No Such Method: " + e);
            } catch (NoClassDefFoundError e) {
                Logger.log(TAG, "AutomaticProxy: No Class Def Found: " + e);
            } catch (NumberFormatException e) {
                Logger.log(TAG, "AutomaticProxy: Number Format: " + e);
            }
        }
        // STATIC PROXY SETTING
        Logger.log(TAG, "Global Proxy: " + prefs.getString(R.string.pref_key_android_enable_global_proxy, R.string.pref_def_android_enable_global_proxy));
        // Uses the same rule as the PAC check, but on the hostname preference with an API level
        // above 17. A hostname such as "proxy" (5 characters) is treated as unset and skipped.
        if (!prefs.getString(R.string.pref_key_android_enable_global_proxy, R.string.pref_def_android_enable_global_proxy).equalsIgnoreCase("FALSE") && (prefs.getString(R.string.pref_key_android_enable_global_proxy, R.string.pref_def_android_enable_global_proxy).length() > 5) && isMDMAPISupported(17)) {
            Logger.log(TAG, "Attempting to set Global Proxy");
            AppInterface apiService = ApiClient.getClient().create(AppInterface.class);
            Call<ProxyExclusionResponse> service = apiService.getProxyExclusion(Constants.uuid);
            // Retrofit calls onResponse for any HTTP response, including error statuses whose body
            // is null. The proxy is applied only here, and onFailure does nothing, so a network
            // failure leaves the static proxy unset with no log.
            service.enqueue(new Callback<ProxyExclusionResponse>() {
                @Override
                public void onResponse(Call<ProxyExclusionResponse> call, Response<ProxyExclusionResponse> response) {
                    String hostname = null;
                    try {
                        hostname = prefs.getString(R.string.pref_key_android_enable_global_proxy, R.string.pref_def_android_enable_global_proxy);
                        Logger.log(TAG, "Static Proxy Hostname: " + hostname);
                        int port = Integer.parseInt(prefs.getString(R.string.pref_key_android_enable_global_proxy_port, R.string.pref_def_android_enable_global_proxy_port));
                        Logger.log(TAG, "Static Proxy Port: " + port);

                        // Define a list of exclusion urls
                        List<String> exclusionList = new ArrayList<>();
                        // The default exclusions are added first and the server's entries are
                        // appended. A duplicate host is simply added twice to the list.
                        DeviceOwnerUtils.addDefaultProxyExclusionList(res, exclusionList);
                        try {
                            // A null body, for example from a non-2xx response, throws
                            // NullPointerException here. The catch below keeps the default
                            // exclusions and goes on to set the proxy anyway.
                            for (String site : response.body().exclusions) {
                                Logger.log(TAG, "Received Exclusion Site: " + site);
                                exclusionList.add(site);
                            }
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                        // Create ProxyProperties
                        ProxyProperties proxyProp = new ProxyProperties();
                        proxyProp.setHostname(hostname);
                        proxyProp.setPortNumber(port);
                        proxyProp.setExclusionList(exclusionList);
                        // Static proxy credentials need an API level above 20, a higher bar than
                        // the static proxy itself. On levels 18 to 20 the proxy is set without
                        // authentication.
                        if (isMDMAPISupported(20)) {
                            String username = prefs.getString(R.string.pref_key_android_browser_login_username, R.string.pref_def_android_browser_login_username);
                            String password = prefs.getString(R.string.pref_key_android_browser_login_password, R.string.pref_def_android_browser_login_password);
                            if(username.length() > 0 && password.length() > 0) {
                                AuthConfig proxyCred = new AuthConfig(username, password);
                                proxyProp.setAuthConfigList(Arrays.asList(proxyCred));
                            }
                        }
                        // Set the proxy
                        int ret = edm.getGlobalProxy().setGlobalProxy(proxyProp);
                        if (ret == 1) {
                            Logger.log(TAG, "Static Proxy Set: SUCCESS");
                        } else if (ret == 0) {
                            Logger.log(TAG, "Static Proxy Set: FAILURE");
                            AppInterface failureService = ApiClient.getClient().create(AppInterface.class);
                            ApiClient.updateServer(failureService.globalProxySetupFailed(Constants.uuid));
                        }
                    } catch (SecurityException e) {
                        Logger.log(TAG, "Static Proxy: SecurityException: " + e);
                    } catch (NoSuchMethodError e) {
                        Logger.log(TAG, "Static Proxy: No Such Method: " + e);
                    } catch (NoClassDefFoundError e) {
                        Logger.log(TAG, "Static Proxy: No Class Def Found: " + e);
                    } catch (RuntimeException e) {
                        Logger.log(TAG, "Runtime Exception: " + e);
                    }
                }

                @Override
                public void onFailure(Call<ProxyExclusionResponse> call, Throwable t) {
                }
            });
        }
    }

    public static void blockScreenPinning(Context context, EnterpriseDeviceManager edm) {
        if(edm == null){return;}
        // Screen pinning needs an API level above 17; a true preference allows pinning and the SDK
        // result is not checked.
        if (isMDMAPISupported(17)) {
            PrefUtils prefs = new PrefUtils(context);
            boolean allowScreenPinning = prefs.getBoolean(R.string.pref_key_android_allow_screen_pinning, R.bool.pref_def_android_allow_screen_pinning);
            RestrictionPolicy restrictionPolicy = edm.getRestrictionPolicy();
            try {
                restrictionPolicy.allowScreenPinning(allowScreenPinning);
                Logger.log(TAG, "allowScreenPinning: " + allowScreenPinning);
            } catch (SecurityException e) {
                Logger.log(TAG, "SecurityException: " + e);
            }
        }
    }

    public static void blockTethering(Context context, EnterpriseDeviceManager edm) {
        if(edm == null){return;}
        if (isMDMAPISupported(6)) {
            PrefUtils prefs = new PrefUtils(context);
            // The preference value passes straight to setTethering, so true permits tethering and
            // false blocks it; the call's result is ignored.
            boolean allowTethering = prefs.getBoolean(R.string.pref_key_android_allow_tethering, R.bool.pref_def_android_allow_tethering);
            RestrictionPolicy restrictionPolicy = edm.getRestrictionPolicy();
            try {
                restrictionPolicy.setTethering(allowTethering);
                Logger.log(TAG, "allowScreenPinning: " + allowTethering);
            } catch (SecurityException e) {
                Logger.log(TAG, "SecurityException: " + e);
            }
        }
    }

    private static void blockTimeChange(Context context, EnterpriseDeviceManager edm) {
        if(edm == null){return;}
        if (isMDMAPISupported(6)) {
            PrefUtils prefs = new PrefUtils(context);
            // A true preference lets the user change date and time; false locks them. Only
            // SecurityException is caught here.
            boolean allowTimeChange     = prefs.getBoolean(R.string.pref_key_android_allow_time_change, R.bool.pref_def_android_allow_time_change);
            DateTimePolicy dateTimePolicy = edm.getDateTimePolicy();
            try {
                dateTimePolicy.setDateTimeChangeEnabled(allowTimeChange);
                Logger.log(TAG, "setDateTimeChangeEnabled: " + allowTimeChange);
            } catch (SecurityException e) {
                Logger.log(TAG, "SecurityException: " + e);
            }
        }
    }

    /**
     * The two ADB settings are handled in opposite orders. When blocking, developer mode is turned
     * off first (API above 11), then USB debugging (API above 6). When allowing, USB debugging is
     * turned on first (API above 6), then developer mode (API above 11). On a device at level 7 to
     * 11, both change only USB debugging.
     */
    private static void blockADB(Context context, EnterpriseDeviceManager edm){
        if(edm == null){return;}
        PrefUtils prefs = new PrefUtils(context);
        // Every step shares one try block. If the first call throws, the second is skipped: for
        // example, when blocking on level 12 or above, a SecurityException from allowDeveloperMode
        // leaves USB debugging unchanged.
        boolean allowADB = prefs.getBoolean(R.string.pref_key_android_allow_adb, R.bool.pref_def_android_allow_adb);
        RestrictionPolicy restrictionPolicy = edm.getRestrictionPolicy();
        try {
            if (!allowADB) {
                if (isMDMAPISupported(11)) {
                    // SUPPORTED (Disallowed)
                    if (restrictionPolicy.allowDeveloperMode(false)) {
                        Logger.log(TAG, "Developer Mode in Settings application is disallowed and cannot be changed by user.");
                    } else {
                        Logger.log(TAG, "failure to disallow");
                    }
                }
                if (isMDMAPISupported(6)) {
                    // SUPPORTED (Disabled)
                    if (restrictionPolicy.setUsbDebuggingEnabled(false)) {
                        Logger.log(TAG, "USB debugging is disabled and cannot be enabled by user.");
                    } else {
                        Logger.log(TAG, "failure to restrict USB debugging.");
                    }
                }
            } else {
                if (isMDMAPISupported(6)) {
                    // SUPPORTED (Enabled)
                    if (restrictionPolicy.setUsbDebuggingEnabled(true)) {
                        Logger.log(TAG, "USB debugging UI control is enabled.");
                    } else {
                        Logger.log(TAG, "failure to remove restriction on USB debugging.");
                    }
                }
                if (isMDMAPISupported(11)) {
                    // SUPPORTED (Allowed)
                    if (restrictionPolicy.allowDeveloperMode(true)) {
                        Logger.log(TAG, "user is allowed to set any Developer Mode option in Settings application.");
                    } else {
                        Logger.log(TAG, "failure to allow developer Mode options");
                    }
                }
            }
        } catch (SecurityException e) {
            Logger.log(TAG, "Allow Developer Mode: SecurityException: " + e);
        } catch (NoSuchMethodError e) {
            Logger.log(TAG, "Allow Developer Mode: No Such Method: " + e);
        } catch (NoClassDefFoundError e) {
            Logger.log(TAG, "Allow Developer Mode: No Class Def Found: " + e);
        }
    }

    /**
     * A false returned by allowFactoryReset is not logged, so only accepted changes appear in the
     * log.
     */
    private static void blockFactoryReset(Context context, EnterpriseDeviceManager edm){
        if(edm == null){return;}
        if (isMDMAPISupported(6)){
           PrefUtils prefs = new PrefUtils(context);
            boolean allowFactoryReset = prefs.getBoolean(R.string.pref_key_android_allow_factory_reset, R.bool.pref_def_android_allow_factory_reset);
            RestrictionPolicy restrictionPolicy = edm.getRestrictionPolicy();
            try {
                if (restrictionPolicy.allowFactoryReset(allowFactoryReset)) {
                    if (!allowFactoryReset) {
                        Logger.log(TAG, "Factory Reset is disabled and cannot be enabled by user");
                    } else {
                        Logger.log(TAG, "Factory Reset is enabled");
                    }
                }
            } catch (SecurityException e) {
                Logger.log(TAG, "Allow Factory Reset: SecurityException: " + e);
            } catch (NoSuchMethodError e) {
                Logger.log(TAG, "Allow Factory Reset: No Such Method: " + e);
            } catch (NoClassDefFoundError e) {
                Logger.log(TAG, "Allow Factory Reset: No Class Def Found: " + e);
            }
        }
    }

    /*-------------------------------------------------------------------------------*/
    private static void blockScreenCapture(Context context, EnterpriseDeviceManager edm){
        if(edm == null){return;}
        boolean allowScreenShot;
        if (isMDMAPISupported(6)){
            PrefUtils prefs = new PrefUtils(context);
            // This preference is phrased as a block, so it is inverted before reaching
            // setScreenCapture, which takes an allow flag: a true preference disables screenshots.
            boolean block_screen_shot = prefs.getBoolean(R.string.pref_key_android_block_screenshot, R.bool.pref_def_android_block_screenshot);
            Logger.log(TAG, "KNOX Owner - Block Screen Shot: " + block_screen_shot);
            RestrictionPolicy restrictionPolicy = edm.getRestrictionPolicy();
            if (block_screen_shot){
                allowScreenShot = false;
            } else{
                allowScreenShot = true;
            }
            try {
                if (restrictionPolicy.setScreenCapture(allowScreenShot)) {
                    if (!allowScreenShot) {
                        Logger.log(TAG, "Screen Shot is disabled and cannot be enabled by user");
                    } else {
                        Logger.log(TAG, "Screen Shot is enabled");
                    }
                }
            } catch (SecurityException e) {
                Logger.log(TAG, "Allow Screen Shot: SecurityException: " + e);
            } catch (NoSuchMethodError e) {
                Logger.log(TAG, "Allow Screen Shot: No Such Method: " + e);
            } catch (NoClassDefFoundError e) {
                Logger.log(TAG, "Allow Screen Shot: No Class Def Found: " + e);
            }
        }
    }

    /*-------------------------------------------------------------------------------*/
    private static void blockConfigWifi(Context context, EnterpriseDeviceManager edm){
        if(edm == null){return;}
        if (isMDMAPISupported(6)){
            PrefUtils prefs = new PrefUtils(context);
            // Also inverted: blocking Wi-Fi configuration passes false to setAllowUserProfiles,
            // which stops users from adding or changing Wi-Fi profiles.
            boolean blockConfigWifi = prefs.getBoolean(R.string.pref_key_android_block_config_wifi, R.bool.pref_def_android_block_config_wifi);
            WifiPolicy wifiPolicy = edm.getWifiPolicy();
            boolean allowChanges;
            if (blockConfigWifi){
                allowChanges = false;
            } else{
                allowChanges = true;
            }
            try {
                if (wifiPolicy.setAllowUserProfiles(allowChanges)) {
                    if (!allowChanges) {
                        Logger.log(TAG, "Wifi changes are disabled.");
                    } else {
                        Logger.log(TAG, "Wifi changes are enabled");
                    }
                }
            } catch (SecurityException e) {
                Logger.log(TAG, "Wifi changes: SecurityException: " + e);
            } catch (NoSuchMethodError e) {
                Logger.log(TAG, "Wifi changes: No Such Method: " + e);
            } catch (NoClassDefFoundError e) {
                Logger.log(TAG, "Wifi changes: No Class Def Found: " + e);
            }
        }
    }

    /*-------------------------------------------------------------------------------*/
    private static void blockInstallUnknownSources(Context context, EnterpriseDeviceManager edm){
        if(edm == null){return;}
        if (isMDMAPISupported(6)){
            PrefUtils prefs = new PrefUtils(context);
            // A true preference passes false to setAllowNonMarketApps, blocking installs from
            // outside the store; each direction logs its own success or failure.
            boolean blockNonMarketApps = prefs.getBoolean(R.string.pref_key_android_block_install_unknown_sources, R.bool.pref_def_android_block_install_unknown_sources);
            RestrictionPolicy restrictionPolicy = edm.getRestrictionPolicy();
            try {
                if (blockNonMarketApps) {
                    if (restrictionPolicy.setAllowNonMarketApps(false)) {
                        Logger.log(TAG, "Non Google Play App Installation is blocked successfully");
                    } else {
                        Logger.log(TAG, "Non Google Play App Installation blocking failed");
                    }
                } else{
                    if (restrictionPolicy.setAllowNonMarketApps(true)) {
                        Logger.log(TAG, "Non Google Play App Installation allowed successfully");
                    } else {
                        Logger.log(TAG, "Non Google Play App Installation allow failed");
                    }
                }
            } catch (SecurityException e) {
                Logger.log(TAG, "blockNonGooglePlayApps SecurityException: " + e);
            } catch (NoSuchMethodError e) {
                Logger.log(TAG, "blockNonGooglePlayApps: No Such Method: " + e);
            } catch (NoClassDefFoundError e) {
                Logger.log(TAG, "blockNonGooglePlayApps: No Class Def Found: " + e);
            }
        }
    }

    /*-------------------------------------------------------------------------------*/
    public static void installCACert(Context context, EnterpriseDeviceManager edm, String certificateFile, String password) {
        // Reads the certificate bytes from the named file through CertUtils and picks one of two
        // install paths based on the credential storage status. A status of 1, which the first log
        // labels as the no-error value, installs the certificate silently under the alias "CERT"
        // with the given password. Any other status falls back to installCertificateWithType,
        // which starts a manual install.
        if(edm == null){return;}
        if(isMDMAPISupported(6)) {
            CertificateProvisioning certMgr = edm.getCertificateProvisioning();
            byte[] certBytes = CertUtils.getBytes(context, certificateFile);
            try {
                Logger.log(TAG, "KEYSTORE_NO_ERROR: 1");
                Logger.log(TAG, "CredentialStorageStatus: " + certMgr.getCredentialStorageStatus());
                if (1 == certMgr.getCredentialStorageStatus()){
                    // 7 = Wifi, VPN and Apps keystores
                    if(certMgr.installCertificateToKeystore("CERT", certBytes, password, null, 7)){
                        Logger.log(TAG, "Certificate Auto installed to Wifi and VPN and Apps keystores successfully");
                    } else {
                        Logger.log(TAG, "Certificate FAILED to install to Wifi and VPN and Apps keystores successfully");
                    }
                } else{
                    Logger.log(TAG, "Triggering Manual Certificate Install. ");
                    try {
                        // The manual path does not use the password and has its own
                        // SecurityException catch, so a refusal here is logged with a separate
                        // label from the outer catch.
                        certMgr.installCertificateWithType("CERT", certBytes);
                    } catch (SecurityException e) {
                        Logger.log(TAG, "5 SecurityException: " + e);
                    }
                }
            } catch (SecurityException e) {
                Logger.log(TAG, "SecurityException: " + e);
            }
        }
    }

    public static void blockAdminRemoval(Context context, EnterpriseDeviceManager edm) {
        if(edm == null){return;}
        if (isMDMAPISupported(6)){
            PrefUtils prefs = new PrefUtils(context);
            boolean blockDisableDeviceAdmin = prefs.getBoolean(R.string.pref_key_android_block_disable_device_admin, R.bool.pref_def_android_block_disable_device_admin);
            try {
                    // The ternary passes the inverse of the preference, so blocking admin removal
                    // calls setAdminRemovable(false). Nothing is logged when the call returns
                    // false.
                    if (blockDisableDeviceAdmin ? edm.setAdminRemovable(false) : edm.setAdminRemovable(true)){
                        // Boolean flag to allow or disallow the removal of the Administrator.
                        if(blockDisableDeviceAdmin){
                            Logger.log(TAG, "Admin Removal is disabled");
                        }else{
                            Logger.log(TAG, "Admin Removal is enabled");
                        }
                    }
            } catch (SecurityException e) {
                Logger.log(TAG, "Allow Admin Removal: SecurityException: " + e);
            } catch (NoSuchMethodError e) {
                Logger.log(TAG, "Allow Admin Removal: No Such Method: " + e);
            } catch (NoClassDefFoundError e) {
                Logger.log(TAG, "Allow Admin Removal: No Class Def Found: " + e);
            }
        }
    }

}
