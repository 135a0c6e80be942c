/*
 * Decides for a package name whether the locker should block it by combining two stored records
 * from DatabaseHelper with state held in Constants. A server record (ServerApp) can block through
 * its status, a VPN requirement or usage limits checked by UsageStats. A local record (App) blocks
 * through its status. The VPN allowed and disallowed lists in Constants block apps while the VPN
 * is down. Most test methods cover a subset of these rules, while testBothAppLocked applies them
 * all in a fixed order. The file also lists installed packages, filling Constants.appCaseMap as it
 * goes, and writes lock status and blocked counts back to the database.
 */
package net.zalnorio.mobilocker.helper.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.zalnorio.mobilocker.db.DatabaseHelper;
import net.zalnorio.mobilocker.db.model.App;
import net.zalnorio.mobilocker.db.model.ServerApp;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.debug.Logger;
import net.zalnorio.mobilocker.helper.device.Device;
import net.zalnorio.mobilocker.helper.usage.UsageStats;

public class AppHelper {

	private static final String TAG = "AppHelper";
	
	/**
	 * Returns null rather than an empty list when there are no rows, so callers must check for
	 * null.
	 */
	public static List<App> getApps(Context context) {
		List<App> apps = DatabaseHelper.getInstance(context).getAllApps();
		if (apps.size() > 0) {
			return apps;
		} else {
			return null;
		}
	}

	/**
	 * Each package name is also stored in Constants.appCaseMap under its lowercase form, so a
	 * lowercased name can be mapped back to its real casing, e.g. "com.example.app" maps to
	 * "com.Example.App".
	 */
	public static Set<String> getInstalledPackages(Context context) {

		final Set<String> pkgAppsList = new HashSet<>();

		// Above Marshmallow MATCH_DISABLED_COMPONENTS is passed; older releases use the meta-data
		// flags, and an exception there leaves the set partly or wholly empty.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
			List<PackageInfo> packs = context.getPackageManager().getInstalledPackages(PackageManager.MATCH_DISABLED_COMPONENTS);

			for(PackageInfo p : packs){
				pkgAppsList.add(p.packageName);
				Constants.appCaseMap.put(p.packageName.toLowerCase(),p.packageName);
			}
		}
		else{
			try {
				List<PackageInfo> appList = context.getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA | PackageManager.GET_SHARED_LIBRARY_FILES);
				for (PackageInfo packageInfo : appList) {

					pkgAppsList.add(packageInfo.packageName);
					Constants.appCaseMap.put(packageInfo.packageName.toLowerCase(),packageInfo.packageName);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}


		return pkgAppsList;
	}

	/***
	 *
	 * @param app
	 * @return true if the app they are trying to run
	 * is supposed to only run if the VPN is running the app
	 * and the VPN is not running at the moment.
	 */

	private static Boolean isAppVpnLockedButVpnNotRunning(String app){
		//Only relevant when the VPN is not running and VPN restrictions are enabled
		if(!Constants.isVpnRunning() && !Constants.VPN_RESTRICTIONS_DISABLED){
			//If the app is in the VPN allowed list, it should be blocked
			if(isAppInVpnAllowedList(app)){
				return true;
			}
			//If a disallowed app is set and this app is not in that list
			if(Constants.vpnDisallowedApps.length>0
					&& !isAppInVpnDisallowedList(app)){
				return true;
			}
		}
		// Example: VPN down, restrictions on, allowed list empty, disallowed list {"a"}: app "b"
		// returns true at the second check, while app "a" falls through to false.
		return false;
	}

	/**
	 * Matches the name as given or fully lowercased, but the list entries are not lowercased: app
	 * "Com.X" matches entry "com.x" through the second test, while app "com.x" never matches entry
	 * "Com.X".
	 */
	public static boolean isAppInVpnAllowedList(String app){
		List<String> blockedAppsAsAllowed = Arrays.asList(Constants.vpnAllowedApps);
		if(blockedAppsAsAllowed.contains(app)) {
			Logger.log(TAG, "VPN Checking:  Constants.vpnDisallowedApps doesn't contain: " + app);
			return true;
		}
		else if(blockedAppsAsAllowed.contains(app.toLowerCase())){
			Logger.log(TAG, "VPN Checking:  Constants.vpnDisallowedApps doesn't contain: " + app.toLowerCase());
			return true;
		}
		return false;
	}

	/**
	 * Uses the same two-step match as isAppInVpnAllowedList, but against the disallowed list.
	 */
	public static boolean isAppInVpnDisallowedList(String app){
		List<String> blockedAppsAsDisAllowed = Arrays.asList(Constants.vpnDisallowedApps);
		if(blockedAppsAsDisAllowed.contains(app)) {
			Logger.log(TAG, "VPN Checking:  Constants.vpnDisallowedApps doesn't contain: " + app);
			return true;
		}
		else if(blockedAppsAsDisAllowed.contains(app.toLowerCase())){
			Logger.log(TAG, "VPN Checking:  Constants.vpnDisallowedApps doesn't contain: " + app.toLowerCase());
			return true;
		}
		return false;
	}


	/**
	 * Applies every rule in order and stops at the first one that blocks: the VPN lists, then
	 * server status 2 or 3, the server VPN requirement, server usage limits, local status 2, and
	 * finally the system UI while tampering is flagged, matched ignoring case. An app with neither
	 * record passes unless the VPN lists or the tampering rule block it.
	 */
	public static Boolean testBothAppLocked(Context context, String app) {
		Logger.log(TAG,"testBothAppLocked: "+app);
		//Blocked when the app needs the VPN and the VPN is not running
		boolean hasVpnError = isAppVpnLockedButVpnNotRunning(app);
		if(hasVpnError){
			Logger.log(TAG,app+" is supposed to be blocked unless the VPN is running and it's not going.");
			return true;
		}
		DatabaseHelper db = DatabaseHelper.getInstance(context);
		ServerApp sa =  db.getServerAppByName(app);
		App localApp = db.getAppByName(app);
		if(sa!=null){
			boolean vpnRunning = Constants.isVpnRunning();
			Logger.log(TAG,"Testing: "+app+" ServerApp Status: "+sa.status+" is our vpn Running: "+vpnRunning
			+" is some vpn running "+Device.isSomeVpnIsRunning(context));
			//If the app status is set to blocked or uninstalled,
			//even though vpn is running, block it
			if(sa.status==2 || sa.status==3){
				return true;
			}
			//If the VPN is required for this app,
			//Figure out if it should be blocked or not.
			else if(sa.requireVpn && !vpnRunning && !Constants.VPN_RESTRICTIONS_DISABLED) {
				return true;
			}
			//Only allow the app if it is allowed to run based on usage stats.
			else if(!UsageStats.isAppAllowedToRun(sa, Constants.usm)){
				return true;
			}
		}else
		{
			Logger.log(TAG,"SA is null");
		}

		if(localApp!=null && localApp.status == 2) {
			Logger.log(TAG, "Testing: " + app + " LocalApp Status: " + localApp.status);
			return true;
		}
		if (app.equalsIgnoreCase("com.android.systemui") && Constants.tamperingDetected) {
			return true;
		}
		if(localApp==null){
			Logger.log(TAG,"A is null");
		}
		return false;
	}

	/**
	 * True when the server record requires a VPN that is not running while restrictions are on,
	 * or, failing that, when the list rule in isAppVpnLockedButVpnNotRunning blocks the app.
	 */
	public static Boolean testVpnAppLocked(Context context, String app) {
		boolean isVpnLocked = false;
		boolean vpnRunning = Constants.isVpnRunning();
		Logger.log(TAG,"testVpnAppLocked on app: "+app+" VPN Status: "+vpnRunning);
		DatabaseHelper db = DatabaseHelper.getInstance(context);
		ServerApp sa =  db.getServerAppByName(app);
		if(sa!=null){
			Logger.log(TAG,"testVpnAppLocked found ServerApp: "+sa.name);
			if(sa.requireVpn && !Constants.VPN_RESTRICTIONS_DISABLED && !vpnRunning){
				isVpnLocked = true;
			}
		}
		if(!isVpnLocked){
			isVpnLocked = isAppVpnLockedButVpnNotRunning(app);
		}

		Logger.log(TAG,"testVpnAppLocked: "+isVpnLocked);
		return isVpnLocked;
	}

	/**
	 * Does not look at whether the VPN is running. Returns false when the server record requires a
	 * VPN, when the app is on the allowed list, or when the disallowed list is non-empty and lacks
	 * the app, and true otherwise. Example: no server record and empty lists gives true;
	 * disallowed list {"a"} with app "b" gives false.
	 */
	public static Boolean testVpnAppNotLocked(Context context, String app){
		boolean isVpnNotLocked = false;
		DatabaseHelper db = DatabaseHelper.getInstance(context);
		ServerApp sa =  db.getServerAppByName(app);
		if(sa!=null){
			Logger.log(TAG,"testVpnAppLocked found ServerApp: "+sa.name);
			if(sa.requireVpn){
				isVpnNotLocked = true;
			}
		}
		if(!isVpnNotLocked && isAppInVpnAllowedList(app)){
			isVpnNotLocked = true;
		}

		if(!isVpnNotLocked && Constants.vpnDisallowedApps.length>0
				&& !isAppInVpnDisallowedList(app)){
			isVpnNotLocked = true;
		}
		if(isVpnNotLocked){
			return false;
		}
		else{
			return true;
		}


	}

	/***
	 *
	 * @param context
	 * @param app
	 * @return true if the app is disallowed to run
	 * because of user restrictions in ServerApp
	 */
	public static Boolean isLockedByUsage(Context context, String app){
		// With no server record there are no usage limits, so the app counts as not locked.
		DatabaseHelper db = DatabaseHelper.getInstance(context);
		ServerApp sa =  db.getServerAppByName(app);
		if(sa==null){
			return false;
		}
		else{
			return !UsageStats.isAppAllowedToRun(sa, Constants.usm);
		}
	}

	/**
	 * Checks the server status only; unlike testBothAppLocked, the system UI name here must match
	 * in exact case.
	 */
	public static Boolean testServerAppLocked(Context context, String app) {
		Boolean locked = false;
		DatabaseHelper db = DatabaseHelper.getInstance(context);
		ServerApp sa =  db.getServerAppByName(app);
		if(sa!=null){
			if(sa.status==2
					|| sa.status==3) {
				locked = true;
			}
		}
		if (app.equals("com.android.systemui") && Constants.tamperingDetected) {
			locked = true;
		}
		return locked;
	}
	/**
	 * Checks only the local record's status 2 and the tampering rule.
	 */
	public static Boolean testAppLocked(Context context, String app) {
		Boolean locked = false;
		DatabaseHelper db = DatabaseHelper.getInstance(context);
		App localApp =  db.getAppByName(app);
		if(localApp!=null) {
			if(localApp.status==2) {
				locked = true;
			}
		}
		if (app.equals("com.android.systemui") && Constants.tamperingDetected) {
			locked = true;
		}
		return locked;
	}

	/**
	 * Builds a fresh App that carries only the name and status, so its other fields are at their
	 * defaults when it is passed to addOrUpdateApp.
	 */
	public static void saveAppLocked(Context context, String app, int status) {
		Logger.log(TAG,"AppHelper.saveAppLocked  Locking or Unlocking: Setting "+app+" AS: "+status);
		DatabaseHelper db = DatabaseHelper.getInstance(context);
		App localApp = new App();
		localApp.app = app;
		localApp.status = status;
		db.addOrUpdateApp(localApp);
	}

	/**
	 * Does nothing when the app has no stored record; otherwise it writes the name with the count
	 * one higher, e.g. 4 becomes 5.
	 */
	public static void incrementBlockedCount(Context context, String app){
		DatabaseHelper db = DatabaseHelper.getInstance(context);
		App storedApp = db.getAppByName(app);
		if(storedApp!=null){
			App updatedApp = new App();
			Logger.log(TAG,"Original App: "+storedApp.app+" Original Count: "+storedApp.blocked_count);
			if(storedApp!=null){
				updatedApp.app = app;
				updatedApp.blocked_count = storedApp.blocked_count+1;
			}
			else{
				updatedApp.app = app;
				updatedApp.blocked_count = 1;
			}
			db.addOrUpdateApp(updatedApp);
		}
	}
}
