package net.zalnorio.mobilocker.service.prefs;

import android.content.Context;

import java.io.Serializable;

import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;

/**
 * The lock screen's options, read from the settings when built; LockOverlayService gets them in
 * its intent (they are Serializable) or builds them itself.
 * type: 1 password, 2 pattern.
 */
public class LockPreferences implements Serializable {
    /**
     * A fixed id, so an instance serialized into an intent reads back in the same build.
     */
    private static final long serialVersionUID = 1L;

    public static final int TYPE_PASSWORD = 1;
    public static final int TYPE_PATTERN = 2;
    private static final int DEFAULT_PATTERN_SIZE = 3;

    public int type;
    public String password;
    public String pattern;
    public int patternSize = DEFAULT_PATTERN_SIZE;

    // Display options, with plain defaults
    public String message;
    public String background;
    public String orientation;
    public boolean vibration = true;
    public boolean passwordSwitchButtons = false;
    public boolean patternStealth = false;
    public boolean patternErrorStealth = false;
    public int patternCircleResId = 0;
    public boolean showAds = false;
    public boolean allowTimeLimitBypass = false;
    public int showAnimationResId = 0;
    public int showAnimationMillis = 0;
    public int hideAnimationResId = 0;
    public int hideAnimationMillis = 0;

    public LockPreferences(Context context) {
        PrefUtils prefs = new PrefUtils(context);
        String lockType = prefs.getString(R.string.pref_key_lock_type);
        // Any stored value other than the pattern value, including a missing one, means password.
        type = context.getString(R.string.pref_val_lock_type_pattern).equals(lockType)
                ? TYPE_PATTERN : TYPE_PASSWORD;
        password = prefs.getString(R.string.pref_key_password);
        pattern = prefs.getString(R.string.pref_key_pattern);
        try {
            String size = prefs.getString(R.string.pref_key_pattern_size);
            // Sizes below 2 and values that are not numbers keep the default. For example, "4"
            // gives 4, "1" gives 3 and "abc" gives 3.
            if (size != null && Integer.parseInt(size) >= 2) {
                patternSize = Integer.parseInt(size);
            }
        } catch (NumberFormatException e) {
            patternSize = DEFAULT_PATTERN_SIZE;
        }
        // The background always takes the default value and is not read from the stored settings.
        background = context.getString(R.string.pref_val_bg_default);
    }
}
