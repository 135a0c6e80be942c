/*
 * Watches which app is in the foreground through one shared AppChecker and passes each reported
 * package to AppLockExecutor, which decides whether to lock it. getInstance creates the single
 * instance on its first call and keeps that first Context in a static field, which start and
 * onForeground use later. start must run before any callbacks arrive, and stop does nothing until
 * start has run. A test flag in Constants turns each callback into a stop. The static helpers
 * check and request the usage-access permission, which is only checked on Lollipop and later.
 */
package net.zalnorio.mobilocker.helper.app;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.rvalerio.fgchecker.AppChecker;

import java.util.ArrayList;

import net.zalnorio.mobilocker.helper.Constants;

public class AppCheckerService  implements AppChecker.Listener{
	protected static AppChecker appChecker;
	protected static AppCheckerService instance;
	static Context context;
	private int timeout = 1000;
	private boolean isStarted = false;

	protected AppCheckerService(Context context) {
		AppCheckerService.context = context;
		appChecker = new AppChecker();
	}

	/**
	 * Later calls ignore their context argument, so the instance stays bound to the Context passed
	 * first.
	 */
	public static AppCheckerService getInstance(Context context) {
		if (instance == null) {
			instance = new AppCheckerService(context);
		}
		return instance;
	}

	public void start() {
		// Polls the foreground app every Constants.INTERVAL milliseconds (the check interval setting).
		appChecker.other(this).timeout((int) Constants.INTERVAL).start(context);
		isStarted = true;
	}

	public void stop() {
		if (isStarted) {
			// The isStarted guard means a stop before start, or a second stop, never touches the
			// checker.
			appChecker.other(this).timeout(this.timeout).stop();
			isStarted = false;
		}
	}

	public boolean isStarted(){
		return isStarted;
	}
	@Override
	public void onForeground(final String packageName) {
		// A null package is ignored while the test flag is off; with the flag on, polling stops
		// instead of any lock check.
		if (packageName != null && !Constants.TEST_ACCESSIBILITY_SETTINGS) {
			AppLockExecutor.getInstance(context).checkPackageChanged(packageName,new ArrayList<String>());
		} else if (Constants.TEST_ACCESSIBILITY_SETTINGS) {
			stop();
		}
	}

	static void requestUsageStatsPermission(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !hasUsageStatsPermission(context)) {
			// Open the usage access settings so the user can grant the permission
			context.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
		}
	}

	/**
	 * Below Lollipop the app-ops check is skipped and the answer is always false.
	 */
	public static boolean hasUsageStatsPermission(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
			int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.getPackageName());
			return (mode == AppOpsManager.MODE_ALLOWED);
		}
		else{
			return false;
		}
	}
}
