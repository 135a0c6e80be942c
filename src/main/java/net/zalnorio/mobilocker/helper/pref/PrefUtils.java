package net.zalnorio.mobilocker.helper.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.security.SecureRandom;

import net.zalnorio.mobilocker.R;

/**
 * The app's settings file, read and written with string-resource keys and resource defaults.
 * put and remove go through one editor that apply() or editor() hand on.
 */
public class PrefUtils {
    public static final String PREFS_NAME = "net.zalnorio.mobilocker.locker.prefs.default";

    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Created on first use and kept, so put, remove and apply act on one editor.
     */
    private SharedPreferences.Editor editor;

    public PrefUtils(Context context) {
        this.context = context;
        this.prefs = prefs(context);
    }

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getString(int keyResId) {
        // Null when the key is not set.
        return prefs.getString(context.getString(keyResId), null);
    }

    public String getString(int keyResId, int defResId) {
        return prefs.getString(context.getString(keyResId), context.getString(defResId));
    }

    public String getString(int keyResId, String def) {
        return prefs.getString(context.getString(keyResId), def);
    }

    public boolean getBoolean(int keyResId, int defResId) {
        // The default comes from a bool resource, not a string.
        return prefs.getBoolean(context.getString(keyResId), context.getResources().getBoolean(defResId));
    }

    /**
     * A number stored as text; an empty or non-numeric value gives the integer resource default.
     */
    public int parseInt(int keyResId, int defResId) {
        // The default is read first, so a failed parse can return it.
        int def = context.getResources().getInteger(defResId);
        try {
            // Examples: "12" gives 12; "", " 12" or "abc" give the default; a value stored as
            // another type, such as an int, throws ClassCastException and also gives the default.
            return Integer.parseInt(prefs.getString(context.getString(keyResId), String.valueOf(def)));
        } catch (NumberFormatException | ClassCastException e) {
            return def;
        }
    }

    public SharedPreferences.Editor editor() {
        if (editor == null) {
            // Every later call gets this same editor.
            editor = prefs.edit();
        }
        return editor;
    }

    public SharedPreferences.Editor put(int keyResId, String value) {
        return applied(editor().putString(context.getString(keyResId), value));
    }

    public SharedPreferences.Editor put(int keyResId, boolean value) {
        return applied(editor().putBoolean(context.getString(keyResId), value));
    }

    public SharedPreferences.Editor putString(int keyResId, int valueResId) {
        return put(keyResId, context.getString(valueResId));
    }

    public SharedPreferences.Editor remove(int keyResId) {
        // A remove alone is not written; it waits for apply() or the next put.
        return editor().remove(context.getString(keyResId));
    }

    public void apply() {
        // apply() writes to memory at once and to disk in the background.
        editor().apply();
    }

    /**
     * A put is stored at once, as callers that only put expect; the editor is handed on for more.
     */
    private static SharedPreferences.Editor applied(SharedPreferences.Editor editor) {
        editor.apply();
        return editor;
    }

    public boolean isCurrentPasswordEmpty() {
        String lockType = getString(R.string.pref_key_lock_type);
        String password = getString(R.string.pref_key_password);
        String pattern = getString(R.string.pref_key_pattern);
        // The lock type decides which secret counts; with no known type, it is empty only when
        // both are.
        if (context.getString(R.string.pref_val_lock_type_pattern).equals(lockType)) {
            return TextUtils.isEmpty(pattern);
        }
        if (context.getString(R.string.pref_val_lock_type_password).equals(lockType)) {
            return TextUtils.isEmpty(password);
        }
        return TextUtils.isEmpty(password) && TextUtils.isEmpty(pattern);
    }

    /**
     * A new recovery code: "#" and eight digits, as the lock screen compares "#" + what is typed.
     */
    public static String generateRecoveryCode(Context context) {
        // Eight draws from 0 to 9 give 100,000,000 codes; leading zeros stay, for example
        // "#04718253".
        SecureRandom random = new SecureRandom();
        StringBuilder code = new StringBuilder("#");
        for (int i = 0; i < 8; i++) {
            code.append(random.nextInt(10));
        }
        return code.toString();
    }
}
