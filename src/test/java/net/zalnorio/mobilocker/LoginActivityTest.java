package net.zalnorio.mobilocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.zalnorio.mobilocker.helper.Constants;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * "idgenerated" lives in the default shared preferences, where LoginActivity reads and writes
     * it.
     */
    private final SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void unregisteredDeviceGetsAnIdOnTheButtonThenOpensMain() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With no stored id, the activity waits for the button: it neither finishes nor starts
        // anything.
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.login_register).performClick();

        // The button generates a non-empty id, stores it, and mirrors it into Constants.uuid.
        String id = defaults.getString("idgenerated", "");
        assertFalse(id.isEmpty());
        assertEquals(id, Constants.uuid);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void registeredDeviceOpensMainAtOnceKeepingItsId() {
        // commit() is synchronous, so the id is stored before the activity reads it during setup.
        defaults.edit().putString("idgenerated", "device-1").commit();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals("device-1", Constants.uuid);
        // A registered device keeps its stored id; it is not regenerated.
        assertEquals("device-1", defaults.getString("idgenerated", ""));
    }
}
