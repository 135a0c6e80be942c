package net.zalnorio.mobilocker.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.ExistingWorkPolicy;
import androidx.work.WorkManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.snackbar.Snackbar;
import com.alreria.app.service.AlreRiaVpnService;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.List;

import net.zalnorio.mobilocker.LockerApplication;
import net.zalnorio.mobilocker.LoginActivity;
import net.zalnorio.mobilocker.MainActivity;
import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.admin.MLDeviceAdminReceiver;
import net.zalnorio.mobilocker.db.DatabaseHelper;
import net.zalnorio.mobilocker.db.model.ServerApp;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.DrawableUtil;
import net.zalnorio.mobilocker.helper.LaunchIntentUtil;
import net.zalnorio.mobilocker.helper.WorkerHelper;
import net.zalnorio.mobilocker.helper.app.AppIconHelper;
import net.zalnorio.mobilocker.helper.app.AppLockExecutor;
import net.zalnorio.mobilocker.helper.app.Apps;
import net.zalnorio.mobilocker.helper.debug.Logger;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;
import net.zalnorio.mobilocker.helper.sync.RemoteSyncJob;
import net.zalnorio.mobilocker.service.prefs.LockPreferences;
import net.zalnorio.mobilocker.service.view.PasswordView;
import net.zalnorio.mobilocker.service.view.PatternView;

@SuppressLint({"InflateParams", "DebugLog"})
@SuppressWarnings("unused")
public class LockOverlayService extends Service implements OnClickListener, OnKeyListener {
    public static final String CLASSNAME = LockOverlayService.class.getName();
    public static final String ACTION_COMPARE = CLASSNAME + ".action.compare";
    public static final String ACTION_CREATE = CLASSNAME + ".action.create";
    public static final String ACTION_NOTIFY_PACKAGE_CHANGED = CLASSNAME + ".action.notify_package_changed";
    private static final String ACTION_HIDE = CLASSNAME + ".action.hide";

    public static final String EXTRA_LOCK = CLASSNAME + ".action.extra_lock";
    public static final String EXTRA_PACKAGENAME = CLASSNAME + ".extra.target_packagename";
    public static final String EXTRA_PREFERENCES = CLASSNAME + ".extra.options";
    private static final boolean DEBUG_VIEW = true;
    private static final long PATTERN_DELAY = 600;

    private static final boolean DEBUG_BIND = true;
    private static final int MAX_PASSWORD_LENGTH = 10;
    private static final String TAG = "LockOverlayService";
    public static final int PATTERN_COLOR_WHITE = 0;
    public static final int PATTERN_COLOR_GREEN = 1;
    public static final int PATTERN_COLOR_BLUE = 2;
    private ServiceState serviceState = ServiceState.NOT_BOUND;
    private WindowManager windowManager;
    private ViewState viewState = ViewState.HIDDEN;
    private AppLockService appLockService;
    @Nullable
    public ViewGroup lastParent;
    private Boolean vpnLocked;
    private Boolean serverLocked;
    private boolean usageLocked;
    private boolean userLocked;

    private long timeViewShown;
    private long timeFirstFingerDown;
    public Runnable onUnlockedRunnable;
    @Nullable
    private Animation animHide;
    private WindowManager.LayoutParams layoutParams;

    @Nullable
    private Animation animShow;
    private LockPreferences options;
    @Nullable
    private PasswordView.OnNumberListener passwordListener;
    @Nullable
    private PatternView.OnPatternListener patternListener;
    private Intent intent;
    private String action;
    @Nullable
    private String packageName;
    private AlreRiaVpnService vpnService;

    @BindView(R.id.lock_container)
    RelativeLayout container;

    @Nullable
    @BindView(R.id.lock_lockview)
    ViewGroup lockView;

    @BindView(R.id.lock_iv_background)
    ImageView viewBackground;
    @BindView(R.id.lock_tv_title)
    TextView viewTitle;
    @BindView(R.id.lock_tv_footer)
    TextView viewMessage;
    @BindView(R.id.lock_tv_server)
    TextView viewServer;

    @BindView(R.id.lock_footer_buttons)
    LinearLayout footerButtons;
    @BindView(R.id.lock_footer_b_left)
    Button leftButton;
    @BindView(R.id.lock_footer_b_right)
    Button rightButton;

    @Nullable
    private LeftButtonAction leftButtonAction;
    @Nullable
    private RightButtonAction rightButtonAction;
    @Nullable
    private String newPassword;
    @Nullable
    private String newPattern;

    private View rootView;

    @Nullable
    private TextView textViewPassword;
    @Nullable
    private PasswordView lockPasswordView;
    @Nullable
    private PatternView lockPatternView;
    @BindView(R.id.changeLauncherButton)
    Button changeLauncherButton;
    @BindView(R.id.recoveryButton)
    Button recoveryButton;
    @BindView(R.id.send_uid_email)
    Button sendUidEmail;
    @BindView(R.id.lockerInstallLauncherButton)
    Button installLauncherButton;

    @BindView(R.id.lock_iv_app_icon)
    ImageView appIcon;
    private float fingerDistance;

    @BindView(R.id.start_vpn)
    Button startVpnButton;

    @BindView(R.id.start_vpn_view)
    View vpnButtonContainer;

    // IMPORTANCE_NONE keeps the required foreground notification out of sight. It is used only on
    // API 26 and above, where channels exist.
    private void startForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_1_ID = "Applocker channel 1";
            CharSequence ch_name = "Applocker channel";
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_1_ID,
                    ch_name,
                    NotificationManager.IMPORTANCE_NONE
            );
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
            NotificationCompat.Builder notificationBuilderO = new NotificationCompat.Builder(this, CHANNEL_1_ID)
                    .setContentTitle("")
                    .setContentText("Locker is running");
            Notification notificationO = notificationBuilderO.build();
            // The same id is used on every start, so repeated starts keep a single notification.
            startForeground(1, notificationO);
        }
    }

    private boolean BLOCK_BACK = true;
    private boolean RESET_CODE = false;

    // ACTION_HIDE is handled in onStartCommand, which calls finish(true).
    public static final void hide(Context context) {
        Intent intent = new Intent(context, LockOverlayService.class);
        intent.setAction(ACTION_HIDE);
        ContextCompat.startForegroundService(context,
                intent
        );
    }

    // The intent carries only the package name. All lock flag extras are then absent and read as
    // false.
    public static Intent getLockIntent(Context context, String targetPackagename) {
        return new Intent(context, LockOverlayService.class)
                .setAction(ACTION_COMPARE)
                .putExtra(EXTRA_PACKAGENAME, targetPackagename);
    }

    public static void showCompare(Context context, String targetPackagename) {
        ContextCompat.startForegroundService(context, getLockIntent(context, targetPackagename));
    }

    /* show immediately inside the given parent
     *
     */

    public void showViewCompareImmediate(MainActivity targetActivity, ViewGroup targetParent, String targetPackagename) {
        // Sets the fields showView expects and embeds the lock in targetParent. beforeInflate
        // re-reads this intent, so every lock flag is false here.
        this.packageName = targetPackagename;
        this.action = ACTION_COMPARE;
        this.lastParent = targetParent;
        this.intent = getLockIntent(targetActivity, targetPackagename);
        this.showView();
    }

    public static void showCreate(Context context, int lockType) {
        Logger.log(TAG,"showCreate (type=" + lockType + ")");
        Intent intent = new Intent(context, LockOverlayService.class);
        intent.setAction(ACTION_CREATE);

        LockPreferences prefs = new LockPreferences(context);
        prefs.type = lockType;
        intent.putExtra(EXTRA_PREFERENCES, prefs);
        ContextCompat.startForegroundService(context, intent);
    }

    // Same as showCreate, then starts LoginActivity as a new task, clearing any existing one.
    public static void showCreateRelaunch(Context context, int lockType) {
        Logger.log(TAG,"showCreate (type=" + lockType + ")");
        Intent intent = new Intent(context, LockOverlayService.class);
        intent.setAction(ACTION_CREATE);

        LockPreferences prefs = new LockPreferences(context);
        prefs.type = lockType;
        intent.putExtra(EXTRA_PREFERENCES, prefs);
        ContextCompat.startForegroundService(context, intent);
        Intent retIntent = new Intent(context, LoginActivity.class);
        retIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(retIntent);
    }

    public static void showCreate(Context context, int type, int patternSize) {
        Logger.log(TAG,"showCreate (type=" + type + ",size="
                + patternSize + ")");
        Intent intent = new Intent(context, LockOverlayService.class);
        intent.setAction(ACTION_CREATE);

        LockPreferences prefs = new LockPreferences(context);
        prefs.type = type;
        prefs.patternSize = patternSize;
        intent.putExtra(EXTRA_PREFERENCES, prefs);
        ContextCompat.startForegroundService(context, intent);
    }

    @SuppressWarnings("deprecation")
	@SuppressLint("InlinedApi")
	@TargetApi(21)
    private static int getLandscapeCompat() {
        // Below API 21 the fixed landscape constant is returned instead of the sensor-based one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }

        return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    }

    // Doubles the sample size while halving once more still keeps both sides at or above the
    // requested size. For example, 4320x7680 for a 1080x1920 request goes 1 -> 2 -> 4. Then
    // 4320/2/4 = 540 < 1080 stops it, which returns 4 and decodes to 1080x1920.
    public static int calculateInSampleSize(final BitmapFactory.Options options, final int reqWidth, final int reqHeight) {
        // Raw height and width of image
        final int width = options.outWidth;
        final int height = options.outHeight;

        int inSampleSize = 1;
        while (true) {
            if ((width / 2 / inSampleSize) < reqWidth) {
                break;
            }
            if ((height / 2 / inSampleSize) < reqHeight) {
                break;
            }

            inSampleSize *= 2;
        }

        return inSampleSize;
    }

    // Decodes twice: first only the bounds to learn the size, then the pixels with the computed
    // sample size. Each pass opens its own stream from the URI.
    public Bitmap decodeSampledBitmapFromUri(Uri uri, int reqWidth, int reqHeight)
            throws FileNotFoundException {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(getContentResolver().openInputStream(uri), null, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        Bitmap bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri), null, options);
        return bitmap;
    }

    private enum LeftButtonAction {
        BACK, CANCEL
    }

    private enum RightButtonAction {
        CONFIRM, CONTINUE
    }

    // SHOWING becomes SHOWN in onViewShown, and HIDING becomes HIDDEN in onViewHidden.
    private enum ViewState {
        SHOWING, SHOWN, HIDING, HIDDEN
    }

    // Binding state for the lock service. It goes NOT_BOUND -> BINDING in beforeInflate, BOUND on
    // connect, and UNBINDING on disconnect. It returns to NOT_BOUND only in onDestroy.
    private enum ServiceState {
        NOT_BOUND, BINDING, BOUND, UNBINDING
    }

    // Connection to the lock service. Unlocks go through it only while the state is BOUND.
    private final ServiceConnection connection = new ServiceConnection() {
        /**
         * called on main thread when bound
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (DEBUG_BIND) {
                Log.v("MobiLocker", "Service bound (serviceState=" + serviceState + ")");
            }

            AppLockService.LocalBinder localBinder = (AppLockService.LocalBinder) binder;

            appLockService = localBinder.getInstance();
            serviceState = ServiceState.BOUND;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (DEBUG_BIND) {
                Log.v("MobiLocker", "Unbound vpnService (serviceState=" + serviceState + ")");
            }

            // until we change to NOT_BOUND, don't try to bind
            serviceState = ServiceState.UNBINDING;
        }
    };

    private class MyOnPatternListener implements PatternView.OnPatternListener {
        @Override
        public void onPatternStart() {
            if (lockPatternView == null) {
                return;
            }
            timeFirstFingerDown = System.nanoTime();
            lockPatternView.cancelClearDelay();
            lockPatternView.setDisplayMode(PatternView.DisplayMode.Correct);
            // While creating, the message follows the step: the first drawing while CONTINUE is
            // pending, the confirmation otherwise.
            if (ACTION_CREATE.equals(action)) {
                if (rightButtonAction == RightButtonAction.CONTINUE) {
                    viewMessage.setText(R.string.pattern_change_head);
                } else {
                    viewMessage.setText(R.string.pattern_change_confirm);
                }
            }
        }

        @Override
        public void onPatternCleared() {

        }

        @Override
        public void onPatternCellAdded(List<PatternView.Cell> pattern) {
        }

        @Override
        public void onPatternDetected(List<PatternView.Cell> pattern) {
            if (ACTION_COMPARE.equals(action)) {
                doComparePattern();
            } else if (ACTION_CREATE.equals(action)) {
                viewMessage.setText(R.string.pattern_detected);
            }
        }
    }

    private class MyOnNumberListener implements PasswordView.OnNumberListener {
        @Override
        public void onStart() {
            timeFirstFingerDown = System.nanoTime();
        }

        @Override
        public void onOkButton() {
            if (ACTION_COMPARE.equals(action)) {
                doComparePassword(true);
            }
        }

        @Override
        public void onOkButtonLong() {

        }

        @Override
        public void onBackButton() {
            updatePassword();
        }

        @Override
        public void onBackButtonLong() {
            updatePassword();
        }

        @Override
        public void onNumberButton(String entered) {
            // Entries longer than 10 digits are cut to their first 10 and written back. For
            // example, 12 typed digits keep only the first 10.
            if (entered.length() > MAX_PASSWORD_LENGTH) {
                entered = entered.substring(0, MAX_PASSWORD_LENGTH);
                lockPasswordView.setPassword(entered);
            }
            updatePasswordTextView(entered);
            // In compare mode every digit triggers a silent check. A correct password therefore
            // unlocks as soon as its last digit is typed, without pressing OK.
            if (ACTION_COMPARE.equals(action)) {
                doComparePassword(false);
            }
        }
    }

    private static abstract class BaseAnimationListener implements Animation.AnimationListener {
        public void onAnimationEnd(Animation animation) {
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }
    }

    private boolean setBackgroundFromUri() {
        if (options.background == null) {
            return false;
        }

        // Any background value that is not one of the named colors is treated as an image URI.
        final Uri uri = Uri.parse(options.background);
        if (uri == null) {
            return false;
        }

        final Point size = getSizeCompat(windowManager.getDefaultDisplay());

        try {
            final Bitmap background = decodeSampledBitmapFromUri(uri, size.x, size.y);
            if (background == null) {
                return false;
            }

            viewBackground.setImageBitmap(background);
        } catch (FileNotFoundException e) {
            Logger.log(TAG, "Error setting background");
            return false;
        }

        return true;
    }

    private void setBackground() {
        final String colorDefault = getString(R.string.pref_val_bg_default);
        final String blue = getString(R.string.pref_val_bg_blue);
        final String darkBlue = getString(R.string.pref_val_bg_dark_blue);
        final String green = getString(R.string.pref_val_bg_green);
        final String purple = getString(R.string.pref_val_bg_purple);
        final String red = getString(R.string.pref_val_bg_red);
        final String orange = getString(R.string.pref_val_bg_orange);
        final String turquoise = getString(R.string.pref_val_bg_turquoise);

        // Clearing the bitmap first lets a plain color show instead of an earlier image.
        viewBackground.setImageBitmap(null);

        if (blue.equals(options.background)) {
            viewBackground.setBackgroundColor(getResources().getColor(R.color.flat_blue));
        } else if (darkBlue.equals(options.background)) {
            viewBackground.setBackgroundColor(getResources().getColor(R.color.flat_dark_blue));
        } else if (green.equals(options.background)) {
            viewBackground.setBackgroundColor(getResources().getColor(R.color.flat_green));
        } else if (purple.equals(options.background)) {
            viewBackground.setBackgroundColor(getResources().getColor(R.color.flat_purple));
        } else if (red.equals(options.background)) {
            viewBackground.setBackgroundColor(getResources().getColor(R.color.flat_red));
        } else if (turquoise.equals(options.background)) {
            viewBackground.setBackgroundColor(getResources().getColor(R.color.flat_turquoise));
        } else if (orange.equals(options.background)) {
            viewBackground.setBackgroundColor(getResources().getColor(R.color.flat_orange));
        } else if (colorDefault.equals(options.background) || !setBackgroundFromUri()) {
            viewBackground.setImageResource(R.drawable.locker_default_background);
        }
    }

    private boolean showPasswordView() {
        // Clearing the pattern reference makes pattern callbacks and doComparePattern return early
        // while the keypad is in use.
        lockPatternView = null;

        final LayoutInflater inflater = LayoutInflater.from(this);

        textViewPassword = (TextView) inflater.inflate(R.layout.view_lock_number_textview, null);
        lockView.addView(textViewPassword);

        lockPasswordView = (PasswordView) inflater.inflate(R.layout.view_lock_number, null);
        lockView.addView(lockPasswordView);
        lockPasswordView.setListener(passwordListener);
        if (ACTION_CREATE.equals(action)) {
            // While creating, confirmation goes through the footer buttons, so the keypad OK
            // button is hidden.
            lockPasswordView.setOkButtonVisibility(View.INVISIBLE);
        } else {
            lockPasswordView.setOkButtonVisibility(View.VISIBLE);
        }
        lockPasswordView.setTactileFeedbackEnabled(options.vibration);
        lockPasswordView.setSwitchButtons(options.passwordSwitchButtons);
        lockPasswordView.setVisibility(View.VISIBLE);

        // 1: password lock
        options.type = LockPreferences.TYPE_PASSWORD;

        return true;
    }

    private boolean showPatternView() {
        lockPasswordView = null;

        final LayoutInflater inflater = LayoutInflater.from(this);
        inflater.inflate(R.layout.view_lock_pattern, lockView, true);

        lockPatternView = lockView.findViewById(R.id.patternView);
        if (lockPatternView == null) return false;

        lockPatternView.setOnPatternListener(patternListener);
        lockPatternView.setSelectedBitmap(options.patternCircleResId);

        Drawable dr = getResources().getDrawable(R.drawable.passwordview_button_background);
        DrawableUtil.setBackgroundDrawable(lockPatternView, dr);

        lockPatternView.setSize(options.patternSize);
        lockPatternView.setTactileFeedbackEnabled(options.vibration);
        lockPatternView.setInStealthMode(options.patternStealth);
        lockPatternView.setInErrorStealthMode(options.patternErrorStealth);
        lockPatternView.onShow();
        lockPatternView.setVisibility(View.VISIBLE);

        // 2: pattern lock
        options.type = LockPreferences.TYPE_PATTERN;

        return true;
    }

    public class OverlayServiceBinder extends Binder {
        public LockOverlayService getService() {
            return LockOverlayService.this;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lock_footer_b_left:
                // Footer buttons only act while creating. During compare they are hidden.
                if (ACTION_CREATE.equals(action)) {
                    Logger.log(TAG,"Pressed Back 3");
                     if (leftButtonAction == LeftButtonAction.BACK) {
                        setupFirst();
                    } else {
                        exitCreate();
                    }
                }
                break;

            case R.id.lock_footer_b_right:
                if (ACTION_CREATE.equals(action)) {
                    if (rightButtonAction == RightButtonAction.CONTINUE) {
                        setupSecond();
                    } else {
                        doConfirm();
                    }
                }
                break;
            default:
                break;
        }
    }

    private void doComparePassword(boolean alwaysCompare) {
        String entered = lockPasswordView.getPassword();

        if (entered == null) {
            lockPasswordView.clearPassword();
            if (rootView != null) {
                Snackbar.make(rootView, R.string.locker_invalid_password, Snackbar.LENGTH_SHORT).show();
            }
            return;
        }

        // The server and VPN checks run before the code is compared, so while forced locking is on
        // even a correct password is refused.
        if (serverLocked && LockerApplication.serverForceLock) {
            ServerApp serverApp = DatabaseHelper.getInstance(this).getServerAppByName(packageName);
            String notes = serverApp != null ? serverApp.notes : "N/A";
            if (rootView != null) {
                Snackbar.make(rootView, getResources().getString(R.string.locker_server_locked) + ": " + notes, Snackbar.LENGTH_SHORT).show();
            }
            return;
        }

        // The VPN test is skipped while the VPN service is not bound (vpnService null).
        if (vpnLocked && LockerApplication.serverForceLock && vpnService != null && !vpnService.isRunning()) {
            if (rootView != null) {
                Snackbar.make(rootView, getResources().getString(R.string.locker_server_locked) + ": " + getString(R.string.locked_vpn_not_running) + ".", Snackbar.LENGTH_SHORT).show();
            }
            return;
        }

        PrefUtils pref = new PrefUtils(this);
        String recoveryCode = pref.getString(R.string.pref_key_recovery_code);
        // Recovery codes are compared with a "#" prefix, so an entered 1234 is matched as "#1234"
        // against the stored code.
        String enteredRecoveryCode = "#" + entered;
        if (entered == null) {
            if (rootView != null) {
                Snackbar.make(rootView, R.string.locker_invalid_password, Snackbar.LENGTH_SHORT).show();
            }
            return;
        } else if (enteredRecoveryCode.equals(recoveryCode)) {
            Logger.log(TAG,"RESET SUCCESS");
            Constants.CHANGE_PASSWORD = true;
            pref.remove(R.string.pref_key_pattern).apply();
            pref.remove(R.string.pref_key_password).apply();
            pref.remove(R.string.pref_key_lock_type).apply();
            if (rootView != null) Snackbar.make(rootView,
                getResources().getText(R.string.app_name)+" DISABLED.  New password needed!", Snackbar.LENGTH_SHORT)
                .show();
            pref.put(R.string.pref_key_recovery_code, PrefUtils.generateRecoveryCode(this)).apply();
            exitSuccessCompare();
        } else {
            if (entered.equals(options.password)) {
                fingerDistance = lockPasswordView.getFingerDistance();
                exitSuccessCompare();
            } else {
                // Only the OK button (alwaysCompare true) clears the field and reports a mismatch.
                // Per-digit checks keep the partial input untouched.
                if (alwaysCompare) {
                    lockPasswordView.clearPassword();
                    updatePassword();
                    if (rootView != null) Snackbar.make(rootView, R.string.locker_invalid_password, Snackbar.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void doComparePattern() {
        if (lockPatternView == null) {
            return;
        }

        String entered = lockPatternView.getPatternString();

        // Same ordering as for passwords: a forced server or VPN lock refuses the pattern before
        // it is compared.
        if (serverLocked && LockerApplication.serverForceLock) {
            ServerApp serverApp = DatabaseHelper.getInstance(this).getServerAppByName(packageName);
            String notes = serverApp != null ? serverApp.notes : "N/A";
            Logger.log(TAG, getResources().getString(R.string.locker_server_locked) + ": " + notes);
            if (rootView != null) {
                Snackbar.make(rootView, getResources().getString(R.string.locker_server_locked) + ": " + notes, Snackbar.LENGTH_SHORT).show();
            }
            return;
        }

        if (vpnLocked && LockerApplication.serverForceLock && vpnService != null && !vpnService.isRunning()) {
            if (rootView != null) {
                Snackbar.make(rootView, getResources().getString(R.string.locker_server_locked) + ": " + getString(R.string.locked_vpn_not_running) + ".", Snackbar.LENGTH_LONG).show();
            }
            return;
        }

        if (entered.equals(options.pattern)) {
            fingerDistance = lockPatternView.getFingerDistance();
            exitSuccessCompare();
        } else {
            // Error stealth never draws the wrong pattern; it shows a snackbar and clears at once.
            // Otherwise the pattern is shown as wrong for PATTERN_DELAY (600 ms) before clearing.
            if (options.patternErrorStealth) {
                if (rootView != null) Snackbar.make(rootView, R.string.locker_invalid_pattern, Snackbar.LENGTH_SHORT).show();
                lockPatternView.clearPattern();
            } else {
                lockPatternView.setDisplayMode(PatternView.DisplayMode.Wrong);
                lockPatternView.clearPattern(PATTERN_DELAY);
            }
        }
    }

    private void doConfirm() {
        if (options.type == LockPreferences.TYPE_PATTERN) {
            doConfirmPattern();
        } else {
            doConfirmPassword();
        }
    }

    private void doConfirmPassword() {
        String entered = lockPasswordView.getPassword();

        if (!entered.equals(newPassword)) {
            if (rootView != null) Snackbar.make(rootView, R.string.password_change_not_match, Snackbar.LENGTH_SHORT).show();
            setupFirst();
            return;
        }

        PrefUtils pref = new PrefUtils(this);
        pref.put(R.string.pref_key_password, entered);
        pref.putString(R.string.pref_key_lock_type, R.string.pref_val_lock_type_password);
        pref.apply();
        if (rootView != null) Snackbar.make(rootView, R.string.password_change_saved, Snackbar.LENGTH_SHORT).show();
        Constants.CHANGE_PASSWORD = false;
        exitCreate();
    }

    private void doConfirmPattern() {
        String entered = lockPatternView.getPatternString();

        // A mismatch with the first drawing restarts creation from step one.
        if (!entered.equals(newPattern)) {
            if (rootView != null) Snackbar.make(rootView, R.string.pattern_change_not_match, Snackbar.LENGTH_SHORT).show();
            lockPatternView.setDisplayMode(PatternView.DisplayMode.Wrong);
            setupFirst();
            return;
        }

        PrefUtils pref = new PrefUtils(this);
        pref.put(R.string.pref_key_pattern, entered);
        pref.putString(R.string.pref_key_lock_type, R.string.pref_val_lock_type_pattern);
        // The pattern size is stored as a string next to the pattern.
        pref.put(R.string.pref_key_pattern_size, String.valueOf(options.patternSize));
        pref.apply();
        if (rootView != null) Snackbar.make(rootView, R.string.pattern_change_saved, Snackbar.LENGTH_SHORT).show();
        Constants.CHANGE_PASSWORD = false;
        exitCreate();
    }

    // Puts creation back at step one: clears the input and forgets the first entry. A pattern is
    // cleared after PATTERN_DELAY.
    private void setupFirst() {
        if (options.type == LockPreferences.TYPE_PATTERN) {
            final PatternView patternView = lockPatternView;
            patternView.setInStealthMode(false);
            patternView.clearPattern(PATTERN_DELAY);

            viewTitle.setText(R.string.pattern_change_tit);
            viewMessage.setText(R.string.pattern_change_head);
            newPattern = null;
        } else {
            final PasswordView passwordView = lockPasswordView;
            passwordView.clearPassword();
            updatePassword();

            viewTitle.setText(R.string.password_change_tit);
            viewMessage.setText(R.string.password_change_head);
            newPassword = null;
        }

        leftButton.setText(android.R.string.cancel);
        rightButton.setText(R.string.button_continue);

        leftButtonAction = LeftButtonAction.CANCEL;
        rightButtonAction = RightButtonAction.CONTINUE;
    }

    // Keeps the first entry in newPattern or newPassword, then moves to the confirmation step.
    private void setupSecond() {
        if (options.type == LockPreferences.TYPE_PATTERN) {
            final PatternView patternView = lockPatternView;

            newPattern = patternView.getPatternString();
            // An empty pattern leaves the screen on the first step.
            if (newPattern.length() == 0) {
                return;
            }

            viewMessage.setText(R.string.pattern_change_confirm);
            patternView.clearPattern();

        } else {
            newPassword = lockPasswordView.getPassword();
            // An empty password is refused and the screen stays on the first step.
            if (newPassword.length() == 0) {
                if (rootView != null) Snackbar.make(rootView, R.string.password_empty, Snackbar.LENGTH_SHORT).show();
                return;
            }

            lockPasswordView.setPassword("");
            updatePassword();
            Constants.CHANGE_PASSWORD = false;
            viewMessage.setText(R.string.password_change_confirm);
        }

        leftButton.setText(R.string.button_back);
        rightButton.setText(R.string.button_confirm);

        leftButtonAction = LeftButtonAction.BACK;
        rightButtonAction = RightButtonAction.CONFIRM;
    }

    // Runs after a saved or cancelled create. It restarts the lock service and marks blocking as
    // ready before closing.
    private void exitCreate() {
        AppLockService.forceRestart(this);
        Constants.READY_TO_BLOCK = true;
        finish(true);
    }

    private void exitSuccessCompare() {
        long timeNow = System.nanoTime();
        // Nanoseconds to milliseconds. For example, a difference of 2,500,000,000 ns gives 2500
        // ms.
        long elapsedShown = (timeNow - timeViewShown) / 1000000L;
        long elapsedSwipe = (timeNow - timeFirstFingerDown) / 1000000L;

        AppLockExecutor.getInstance(this).setLockerForLastPackageNameShown(true);
        // Only other apps are unlocked through the executor and the lock service. For this app's
        // own lock the overlay just closes.
        if (packageName != null && !packageName.equals(getPackageName())) {
            AppLockExecutor.getInstance(this).setUnlockedPackageName(packageName);
            if (serviceState == ServiceState.BOUND) {
                appLockService.unlockApp(packageName);
            } else {
                Log.w(TAG, "Not bound to lockservice (serviceState=" + serviceState + ")");
            }
            finish(true);
        } else {
            finish(true);
        }
    }

    private void finish(boolean isUnlocked) {
        // A compare that ends without unlocking sends the user to the home screen, so the locked
        // app does not stay in front.
        if (!isUnlocked && ACTION_COMPARE.equals(action)) {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
        } else if (isUnlocked) {
            if (onUnlockedRunnable != null) {
                onUnlockedRunnable.run();
            }
        }

        hideView();
    }

    // An orientation value that matches none of the known ones gives UNSPECIFIED.
    private int getScreenOrientation() {
        int value;
        final String orientationPortrait = getString(R.string.pref_val_orientation_portrait);
        final String orientationAutoRotate = getString(R.string.pref_val_orientation_auto_rotate);
        final String orientationLandscape = getString(R.string.pref_val_orientation_landscape);

        if (orientationPortrait.equals(options.orientation)) {
            value = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if (orientationLandscape.equals(options.orientation)) {
            value = getLandscapeCompat();
        } else if (orientationAutoRotate.equals(options.orientation)) {
            value = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        } else {
            value = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }

        return value;
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    @SuppressWarnings("deprecation")
    private Point getSizeCompat(Display d) {
        Point out = new Point();

        // Below API 21 the size comes from the older width and height getters.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            out.x = d.getWidth();
            out.y = d.getHeight();
        } else {
            d.getSize(out);
        }

        return out;
    }

    public void hideView() {
        Log.v(TAG, "called hideView (viewState=" + viewState + ")");
        // Hiding twice still reaches onViewHidden, so stopSelf runs either way.
        if (viewState == ViewState.HIDING || viewState == ViewState.HIDDEN) {
            Log.w(TAG, "called hideView not hiding (viewState=" + viewState + ")");
            onViewHidden();
            return;
        } else if (viewState == ViewState.SHOWING) {
            cancelAnimations();
        }

        viewState = ViewState.HIDING;
        hideViewAnimate();
    }

    private void hideViewAnimate() {
        Logger.log(TAG, "called hideViewAnimate (viewState=" + viewState + ")");
        // A zero animation id or duration hides immediately without animating.
        if (options.hideAnimationResId == 0 || options.hideAnimationMillis == 0) {
            onViewHidden();
            return;
        }

        animHide = AnimationUtils.loadAnimation(this, options.hideAnimationResId);
        animHide.setDuration(options.hideAnimationMillis);
        animHide.setFillEnabled(true);
        animHide.setDetachWallpaper(false);
        animHide.setAnimationListener(new BaseAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Runs onViewHidden after the animation callback has returned rather than from
                // inside it.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        onViewHidden();
                    }
                });
            }
        });

        container.startAnimation(animHide);
    }

    private void cancelAnimations() {

        Logger.log(TAG, "called hideViewCancel (viewState=" + viewState + ")");

        if (viewState == ViewState.HIDING && animHide != null) {
            // Detaching the listener before cancelling keeps the cancelled animation's end
            // callback from calling onViewHidden or onViewShown.
            animHide.setAnimationListener(null);
            animHide.cancel();
            animHide = null;

        } else if (viewState == ViewState.SHOWING && animShow != null) {
            animShow.setAnimationListener(null);
            animShow.cancel();
            animShow = null;
        }

    }

    private void onViewHidden() {
        Log.v(TAG, "called onViewHidden (viewState=" + viewState + ")");
        // Removal happens only on the first transition to HIDDEN. Each removal may throw when the
        // view is not attached there, and that is ignored.
        if (viewState != ViewState.HIDDEN) {
            viewState = ViewState.HIDDEN;
            try {
                windowManager.removeView(rootView);
        	} catch (Exception e) {
        		e.printStackTrace();
        	}

        	try {
        		if (lastParent != null) {
        			lastParent.removeView(rootView);
        		}
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        	
        	// Leaving a recovery session drops the root view, so the next show inflates the normal
        	// screen again.
        	if (RESET_CODE) {
        	    RESET_CODE = false;
                rootView = null;
        	}
        }
        animHide = null;
        lastParent = null;
        // The service stops itself every time the lock view is gone.
        stopSelf();
    }

    private View inflateRootView() {
        Log.v(TAG, "called inflateRootView (viewState=" + viewState + ")");
        manageCamera();
        
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final LayoutInflater inflater = LayoutInflater.from(this);

        setTheme(R.style.LockActivityTheme);

        final View view = inflater.inflate(R.layout.layout_alias_locker, null);
        ButterKnife.bind(this, view);
        // Binds the VPN service on every inflate. The compare checks skip their VPN test until
        // onServiceConnected sets vpnService.
        bindService(new Intent(this, AlreRiaVpnService.class), serviceConnection, BIND_AUTO_CREATE);

        view.setOnKeyListener(this);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);

        rightButton.setOnClickListener(this);
        leftButton.setOnClickListener(this);
        // The recovery button is offered only on this app's own lock screen (null or own package)
        // and only outside recovery mode. Locks of other apps get the e-mail button instead.
        if (!RESET_CODE && (packageName == null || packageName.equals(getString(R.string.application_id)))) {
            sendUidEmail.setVisibility(View.GONE);
            recoveryButton.setVisibility(View.VISIBLE);
            recoveryButton.setClickable(true);
            recoveryButton.setOnClickListener(
                v -> {
                    try {
                        Logger.log(TAG, "CLICKED RECOVER");
                        // Setting RESET_CODE and clearing rootView makes showView inflate a fresh
                        // root view in recovery mode.
                        RESET_CODE = true;
                        try {
                            windowManager.removeView(rootView);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            lastParent.removeView(rootView);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        rootView = null;
                        showView();
                    } catch (android.content.ActivityNotFoundException ex) {
                    }
                }
            );
        } else {
            recoveryButton.setVisibility(View.GONE);
            sendUidEmail.setVisibility(View.VISIBLE);
            Logger.log(TAG,"Hiding RECOVER RESET CODE Button");
        }
        try {
            if (testChangeLauncherButtonAvailability()) {
                // Changing launchers only makes sense when more than one launcher is installed.
                if (countLaunchers() > 1) {
                    if (changeLauncherButton != null) {
                        changeLauncherButton.setClickable(true);
                        changeLauncherButton.setVisibility(View.VISIBLE);
                        changeLauncherButton.setOnClickListener(
                            new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    LockOverlayService.hide(getApplicationContext());
                                    try {
                                        final Intent intent = new Intent(android.provider.Settings.ACTION_HOME_SETTINGS);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                    } catch (android.content.ActivityNotFoundException ex) {
                                    }
                                }
                            }
                        );
                    }
                }
            }

        }
        catch(NullPointerException npe) {
            Logger.log(TAG,npe.toString());
        }
        try {
            installLauncherButton = view.findViewById(R.id.lockerInstallLauncherButton);
            if (testChangeLauncherButtonAvailability()) {
                installLauncherButton.setClickable(true);
                installLauncherButton.setVisibility(View.VISIBLE);
                installLauncherButton.setOnClickListener(
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final String appName = getString(R.string.market_link_recommended_launcher);
                                Logger.log(TAG,"Trying to install alternate launcher: market://details?id=" + appName);
                                LockOverlayService.hide(getApplicationContext());
                                try {
                                    // Tries the store app URI first and falls back to the web page
                                    // when no activity handles it.
                                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                } catch (android.content.ActivityNotFoundException anfe) {
                                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appName));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                }
                            }
                        }
                );
            }
        }
        catch (android.content.ActivityNotFoundException | NullPointerException ex) {
            Logger.log(TAG,ex.toString());
        }

        if (serverLocked != null && serverLocked) {
            Button button = view.findViewById(R.id.requestUnlockButton);
            button.setClickable(true);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(
                    (View v) -> {
                        String message = "Open " + getString(R.string.app_name) + " to request unblock.";
                        Snackbar.make(button, message, Snackbar.LENGTH_SHORT).show();
                    }
            );
        }

        Button button = view.findViewById(R.id.lockerRemoteSyncButton);
        button.setClickable(true);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(
                (View v) -> {
                    onRemoteSyncButton();
                }
        );

        // Created after the views are bound. showPasswordView and showPatternView hand these to
        // the input views they inflate.
        passwordListener = new MyOnNumberListener();
        patternListener = new MyOnPatternListener();
        return view;
    }

    // Separate connection for the VPN service. It is unbound in onDestroy only while vpnService is
    // set.
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            AlreRiaVpnService.ServiceBinder vpnBinder = (AlreRiaVpnService.ServiceBinder) binder;
            vpnService = vpnBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            vpnService = null;
        }
    };

    @OnClick(R.id.send_uid_email)
    void setSendUidEmail() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("vnd.android.cursor.dir/email");
        String to[] = {getString(R.string.support_email_address)};
        emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
        // the mail subject
        String emailSubjectString = getString(R.string.app_name) + " " + getString(R.string.uid_email_subject);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubjectString);
        String emailDetailString = getString(R.string.uuid_email_body) + " " + Constants.uuid;
        emailIntent.putExtra(Intent.EXTRA_TEXT, emailDetailString);
        // Starting activities from a service needs FLAG_ACTIVITY_NEW_TASK, on the chooser as well
        // as the wrapped intent.
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent chooser = Intent.createChooser(emailIntent, "Send Email");
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(chooser);
    }

    @OnClick(R.id.start_vpn)
    void OnVpnStartClicked() {
        // prepare returns an intent while VPN consent has not been granted. Consent needs an
        // activity, so MainActivity is opened with the restart-VPN action instead.
        Intent vpnPrepareIntent = VpnService.prepare(this);
        if (vpnPrepareIntent != null) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setAction(RemoteSyncJob.ACTION_RESTART_VPN);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            startVpnButton.setEnabled(true);
            if (rootView != null) Snackbar.make(rootView, R.string.start_vpn_manually, Snackbar.LENGTH_SHORT).show();
        } else {
            AlreRiaVpnService.start(this);
            // After 1000 ms, if the VPN is up, a user lock redraws the lock screen. Other locks
            // close the overlay and, when the lock service is bound, mark the package unlocked.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (Constants.isVpnRunning()) {
                        if (userLocked) {
                            showView();
                        } else {
                            hideViewAnimate();
                            if (serviceState == ServiceState.BOUND) {
                                AppLockExecutor.getInstance(LockOverlayService.this).setLockerForLastPackageNameShown(true);
                                AppLockExecutor.getInstance(LockOverlayService.this).setUnlockedPackageName(packageName);
                            }
                        }
                    }
                    // The button is re-enabled whether or not the VPN came up.
                    startVpnButton.setEnabled(true);
                }
            }, 1000);
        }
    }

    public void onRemoteSyncButton() {
        Logger.log(TAG, "User manually selected REMOTE SYNC");
        // KEEP leaves an already queued sync in place, so repeated taps do not stack requests.
        WorkManager.getInstance(this).
                enqueueUniqueWork(
                        RemoteSyncJob.class.getName(),
                        ExistingWorkPolicy.KEEP,
                        WorkerHelper.getWorkRequestWithNetwork(RemoteSyncJob.class)
                );

        String text = getResources().getText(R.string.app_name) + " " + getString(R.string.locker_app_syncing);
        if (rootView != null) {
            Snackbar.make(rootView, text, Snackbar.LENGTH_SHORT).show();
        }
    }

    private void manageCamera() {
    	final Context context = getApplicationContext();
    	final String camera = new PrefUtils(context).getString(R.string.pref_camera_status);
    	final DevicePolicyManager mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        final ComponentName mDeviceAdminReceiver = new ComponentName(this, MLDeviceAdminReceiver.class);
    	int value = 0;
    	
    	if (camera != null) {
    		value = Integer.parseInt(camera);
    	}
    }

    private int countLaunchers() {
        // Get the PackageManager
        final PackageManager manager = getPackageManager();

        // Set up the query intent
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);

        // Find all the matching HOME activities
        final List<ResolveInfo> homeActivities = manager.queryIntentActivities(intent, 0);
        int count = 0;
        for (final ResolveInfo info : homeActivities) {
            // The settings app's HOME entry is not counted as a launcher.
            if (!info.activityInfo.packageName.equals("com.android.settings")) {
                count ++;
                Logger.log(TAG,count + ": New Launcher Found: " + info.activityInfo.packageName);
            }
        }
        return count;
    }

    private boolean testChangeLauncherButtonAvailability() {
        Boolean retvalue = false;
        if (packageName != null) {
            Logger.log(TAG,"Blocked App: " + packageName);
            // BLOCK_BACK follows this list. Back stays blocked for listed packages and is released
            // for others. With no package name it keeps its previous value.
            if (Arrays.asList(getResources().getStringArray(R.array.offer_alternate_launcher)).contains(packageName)) {
                BLOCK_BACK = true;
                retvalue = true;
            } else {
                BLOCK_BACK = false;
            }
        }
        return retvalue;
    }

    // Fills the views from options, action and lock flags. It runs on every show, even when the
    // root view is reused.
    private void afterInflate() {
        setBackground();

        // In recovery mode the password keypad is shown whatever the stored lock type is, and
        // lockView is not cleared first.
        if (RESET_CODE) {
            showPasswordView();
        } else {
            lockView.removeAllViews();

            // Lock types other than pattern and password add no input view.
            switch (options.type) {
                case LockPreferences.TYPE_PATTERN:
                    showPatternView();
                    break;

                case LockPreferences.TYPE_PASSWORD:
                    showPasswordView();
                    break;
            }
        }

        boolean isRunning = Constants.isVpnRunning();
        // A VPN lock shows the start-VPN button only when the server has not also locked the app
        // and the VPN is down. A server lock hides both the keypad and the button.
        if (vpnLocked && !serverLocked && !isRunning) {
            lockView.setVisibility(View.GONE);
            vpnButtonContainer.setVisibility(View.VISIBLE);
            viewBackground.setImageBitmap(null);
            viewBackground.setBackgroundColor(getResources().getColor(R.color.flat_green));
        } else if (serverLocked) {
            vpnButtonContainer.setVisibility(View.GONE);
            lockView.setVisibility(View.GONE);
        } else {
            vpnButtonContainer.setVisibility(View.GONE);
            lockView.setVisibility(View.VISIBLE);
        }

        
        // Compare hides the footer buttons, so onClick only acts during create. Without
        // ApplicationInfo for the package, only the icon is hidden and the title and banner stay
        // as they were.
        if (ACTION_COMPARE.equals(action)) {
            appIcon.setVisibility(View.VISIBLE);
            footerButtons.setVisibility(View.GONE);

            ApplicationInfo app = Apps.getApplicationInfo(packageName, this);
            if (app != null) {
                final ServerApp server = DatabaseHelper.getInstance(this).getServerAppByName(packageName);
                final String defaultTitle = app.loadLabel(getPackageManager()).toString();
                final Drawable drawable = AppIconHelper.getAppIcon(getPackageManager(), packageName);

                if (!RESET_CODE) {
                    DrawableUtil.setBackgroundDrawable(appIcon, drawable);
                    viewTitle.setText(defaultTitle);
                } else {
                    viewTitle.setText(R.string.locker_enter_recovery);
                }

                // "%s" in the configured message becomes the app label. For example, "Unlock %s?"
                // turns into "Unlock Camera?" for an app labeled Camera.
                if (options.message != null && options.message.length() != 0) {
                    viewMessage.setVisibility(View.VISIBLE);
                    viewMessage.setText(options.message.replace("%s", defaultTitle));
                } else {
                    viewMessage.setVisibility(View.GONE);
                }
                
                if (!RESET_CODE) {
                    // A usage lock wins over a server lock for the banner text. Its keypad stays
                    // hidden unless options allow bypassing the time limit.
                    if (serverLocked || usageLocked) {
                        if (usageLocked) {
                            viewServer.setText(R.string.message_blocked_by_usage_time);
                            viewBackground.setImageBitmap(null);
                            viewBackground.setBackgroundColor(getResources().getColor(R.color.flat_dark_blue));
                            lockView.setVisibility(options.allowTimeLimitBypass ? View.VISIBLE : View.GONE);
                        } else {
                            viewServer.setText(R.string.message_blocked_server);
                        }

                        // Server notes, when a server entry exists, replace the configured
                        // message.
                        if (server != null) {
                            viewMessage.setVisibility(View.VISIBLE);
                            viewMessage.setText(server.notes);
                        }
                    } else if (vpnLocked && !isRunning) {
                        viewServer.setText(R.string.message_blocked_vpn);
                    } else {
                        viewServer.setText(R.string.message_blocked_user);
                    }
                }
            } else {
                this.appIcon.setVisibility(View.GONE);
            }
        } else if (ACTION_CREATE.equals(action)) {
            this.appIcon.setVisibility(View.GONE);
            footerButtons.setVisibility(View.VISIBLE);
            setupFirst();
        }
    }

    /**
     * @return false if not inflated
     */
    private boolean beforeInflate() {
        if (this.intent == null) {
            return false;
        }


        this.action = intent.getAction();
        if (this.action == null) {
            Log.w(TAG, "Finishing: No action specified");
            return false;
        }

        if (this.intent.hasExtra(EXTRA_PREFERENCES)) {
            // Preferences sent with the intent replace the stored ones. For example, showCreate
            // sends the requested lock type and pattern size.
            this.options = (LockPreferences) intent.getSerializableExtra(EXTRA_PREFERENCES);
        } else {
            this.options = new LockPreferences(this);
        }

        this.packageName = this.intent.getStringExtra(EXTRA_PACKAGENAME);
        
        // Lock flags come from plain string-keyed extras, and any that are absent default to
        // false.
        this.serverLocked = this.intent.getBooleanExtra("serverLocked", false);
        this.usageLocked = this.intent.getBooleanExtra("usageLocked", false);
        this.vpnLocked = this.intent.getBooleanExtra("vpnLocked", false);
        this.userLocked = this.intent.getBooleanExtra("userLocked", false);

        Logger.log(TAG, "packageName: " + packageName + " serverLocked: " + serverLocked + " Enforced: " + LockerApplication.serverForceLock.toString() + " vpnLocked: " + vpnLocked + " usageLocked: " + usageLocked);

        // The lock service is bound only for other apps' locks and only from NOT_BOUND. After a
        // disconnect the state stays UNBINDING, so no new bind starts here.
        if (!getPackageName().equals(this.packageName)) {
            Intent serviceIntent = new Intent(this, AppLockService.class);
            if (this.serviceState == ServiceState.NOT_BOUND) {
                if (DEBUG_BIND) Log.v(TAG, "Binding vpnService (serviceState="
                        + this.serviceState + ")");
                this.serviceState = ServiceState.BINDING;

                Logger.log(TAG,"start bindService " + System.currentTimeMillis());
                // Flag 0 binds without creating the service. onServiceConnected fires only while
                // that service is running.
                bindService(serviceIntent, connection, 0);
                Logger.log(TAG,"stop bindService " + System.currentTimeMillis());
            }
            else {
                if (DEBUG_BIND) Logger.log(TAG,"Not binding vpnService in afterInflate (serviceState="
                        + this.serviceState + ")");
            }
        }

        // Ads are turned off when creating a code and on this app's own lock screen.
        if (ACTION_CREATE.equals(action) || packageName.equals(getPackageName())) {
            options.showAds = false;
        }

        if (ACTION_CREATE.equals(action)) {
            // A pattern being created is always drawn visibly.
            options.patternStealth = false;
        }

        int windowType;
        // From API 26 an overlay window must use TYPE_APPLICATION_OVERLAY. TYPE_PHONE is used only
        // below that level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            windowType = LayoutParams.TYPE_PHONE;
        }

        // FLAG_NOT_FOCUSABLE is not set, so the window takes key focus and onKey sees the back
        // key. FLAG_ALT_FOCUSABLE_IM keeps it apart from the soft keyboard.
        int flags = LayoutParams.FLAG_NOT_TOUCH_MODAL |
                    LayoutParams.FLAG_FULLSCREEN |
                    LayoutParams.FLAG_ALT_FOCUSABLE_IM |
                    LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        int width = LayoutParams.MATCH_PARENT;
        int height = LayoutParams.MATCH_PARENT;
        layoutParams = new LayoutParams(width, height, windowType, flags, PixelFormat.TRANSLUCENT);

        layoutParams.screenOrientation = this.getScreenOrientation();
        return true;
    }

    /**
     * show immediate without animation/delay.
     */
    public void showView() {
        Log.v(TAG, "called showView (viewState=" + viewState + ")");
        /**
         * immediate restart of the animation
         */
        if (viewState == ViewState.HIDING || viewState == ViewState.SHOWING) {
            cancelAnimations();
        }

        // On API 24 and above nothing is shown without the overlay permission.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M
                && !LaunchIntentUtil.isSystemAlertPermissionGranted(this)) {
            return;
        }

        // beforeInflate must run first. It reads the action, options, package name and lock flags
        // from this.intent, and it builds the layoutParams that addView uses below.
        if (!beforeInflate()) {
            return;
        }

        // The inflated root view is reused across calls. It is rebuilt only after rootView has
        // been cleared by the recovery button, a configuration change or the end of a recovery
        // session.
        if (rootView == null) {
            rootView = inflateRootView();
        }

        afterInflate();

        // A VPN lock tries to start the VPN at once. The button stays disabled until the delayed
        // check re-enables it.
        if (vpnLocked && !Constants.isVpnRunning()) {
            startVpnButton.setEnabled(false);
            OnVpnStartClicked();
        }

        viewState = ViewState.SHOWING;
        try {
            // Removing first lets showView run again while the view is already attached, so
            // addView below does not fail on a view that is already added. When the view is not
            // attached, the exception is expected and ignored.
            windowManager.removeViewImmediate(rootView);
    	} catch (Exception e) {
    	}
        
        try {
            // With lastParent set (the embedded case from showViewCompareImmediate), the root view
            // goes into that parent instead of a system overlay window. It is only added there if
            // it has no parent yet.
            if (lastParent == null) {
                windowManager.addView(rootView, layoutParams);
            }
            else {
                if (rootView.getParent() == null) {
                    lastParent.addView(rootView);
                }
            }
    	} catch (Exception e) {
            Logger.log(TAG, "failed to show view");
    		e.printStackTrace();
    	}

        showViewAnimate();
    }

    private void showViewAnimate() {
        Logger.log(TAG, "called showViewAnimate (viewState=" + viewState + ")");
        // With the id forced to zero, the show animation never runs and onViewShown is called at
        // once.
        options.showAnimationResId = 0;
        if (options.showAnimationResId == 0
                || options.showAnimationMillis == 0) {
            /** immediate start without any delay */
            onViewShown();
            return;
        }

        animShow = AnimationUtils.loadAnimation(this, options.showAnimationResId);
        animShow.setAnimationListener(new BaseAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                onViewShown();
            }
        });

        animShow.setDuration(options.showAnimationMillis);
        animShow.setFillEnabled(true);
        container.startAnimation(animShow);
    }

    private void onViewShown() {
        // Start of the shown interval measured in exitSuccessCompare.
        timeViewShown = System.nanoTime();

        Logger.log(TAG, "called onViewShown (viewState=" + viewState + ")");

        viewState = ViewState.SHOWN;
        // free resources
        animShow = null;
    }

    private void updatePassword() {
        String entered = lockPasswordView.getPassword();

        // The same 10-character limit applies after a deletion. An entry of exactly 10 is written
        // back unchanged.
        if (entered.length() >= MAX_PASSWORD_LENGTH) {
            entered = entered.substring(0, MAX_PASSWORD_LENGTH);
            lockPasswordView.setPassword(entered);
        }

        updatePasswordTextView(lockPasswordView.getPassword());
    }

    private void updatePasswordTextView(String text) {
        textViewPassword.setText(text);
    }

    // The binder hands out this instance, so a bound caller can use methods such as
    // showViewCompareImmediate.
    @Override
    public IBinder onBind(Intent intent) {
        return new OverlayServiceBinder();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        Logger.log(TAG,"onConfigChange");

        try {
            if (rootView != null) windowManager.removeView(rootView);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
        
        try {
            if (lastParent != null && rootView != null) lastParent.removeView(rootView);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
        
        // Dropping rootView makes showView inflate for the new configuration. The view is shown
        // again only if it was showing or shown.
        this.rootView = null;
        if (viewState == ViewState.SHOWING || viewState == ViewState.SHOWN) {
            this.showView();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log(TAG, "onDestroy (serviceState=" + serviceState + ")");
        // connection is unbound whenever a bind was attempted, including the UNBINDING state after
        // a disconnect.
        if (serviceState != ServiceState.NOT_BOUND) {
            Logger.log(TAG, "onDestroy unbinding");
            unbindService(connection);
            this.serviceState = ServiceState.NOT_BOUND;
        }
        if (vpnService != null) unbindService(serviceConnection);
    }

    @Override
    public boolean onKey(View v, final int keyCode, KeyEvent event) {
        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:
                // Back closes the overlay only when not blocked. finish(false) on a compare also
                // sends the user home.
                if (!BLOCK_BACK) {
                    Logger.log(TAG,"Not Blocking Back Button");
                    finish(false);

                    AppLockExecutor.getInstance(LockOverlayService.this).setLockerForLastPackageNameShown(false);
                    return true;
                }
                Logger.log(TAG,"Blocking Back Button");
                return true;

            default:
                // Every key is consumed, so none reaches the app underneath.
                return true;
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        Logger.log(TAG,"onLowMemory()");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent does nothing. START_NOT_STICKY keeps the system from restarting the
        // service with one.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        // Starts come through startForegroundService, so the service enters the foreground right
        // away. Below API 26 no notification is posted.
        startForegroundNotification();
        Logger.log(TAG,"StartCommand: " + System.currentTimeMillis());

        Logger.log(TAG,"action: " + intent.getAction());

        if (ACTION_HIDE.equals(intent.getAction())) {
            try {
                finish(true);
            } catch(Exception e) { e.printStackTrace(); }
        } else if (ACTION_NOTIFY_PACKAGE_CHANGED.equals(intent.getAction())) {
            String packagename = intent.getStringExtra(EXTRA_PACKAGENAME);
            // Keep the lock shown only if the changed package is this app
            if (packagename == null || !getPackageName().equals(packagename)) {
                finish(true);
            }
        }
        else {
            this.intent = intent;
            try {
                // A command coming through onStartCommand shows as a system overlay, so any
                // earlier embedded placement is dropped first.
                if (lastParent != null && rootView != null) {
                    lastParent.removeView(rootView);
                    this.lastParent = null;
                }
            } catch(Exception e) { e.printStackTrace(); }
            try {
                showView();
            } catch(Exception e) { e.printStackTrace(); }
        }
        return Service.START_NOT_STICKY;
    }

}
