package net.zalnorio.mobilocker.helper.knox;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.samsung.android.knox.EnterpriseDeviceManager;

import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SAUtilsTest {

    /**
     * Knox level and manager are static, so they are reset after every test.
     */
    @After
    public void tearDown() {
        EnterpriseDeviceManager.setAPILevel(0);
        Constants.edm = null;
    }

    @Test
    public void apiSupportStrictlyAbove() {
        EnterpriseDeviceManager.setAPILevel(17);
        assertTrue(SAUtils.isMDMAPISupported(16));
        assertFalse(SAUtils.isMDMAPISupported(17));
        assertFalse(SAUtils.isMDMAPISupported(18));
        assertTrue(SAUtils.isMDMAPISupported(0));
    }

    /** A refused policy call or a PAC proxy with credentials and no port stops neither step. */
    @Test
    public void appLocksAndPoliciesSurviveRefusedCallsAndAMissingPort() {
        Application app = RuntimeEnvironment.getApplication();
        EnterpriseDeviceManager.setAPILevel(21);
        Constants.edm = EnterpriseDeviceManager.getInstance(app);
        PrefUtils prefs = new PrefUtils(app);
        prefs.put(R.string.pref_key_android_enable_global_proxy_pac, "http://pac.example/proxy.pac");
        prefs.put(R.string.pref_key_android_browser_login_username, "user");
        prefs.put(R.string.pref_key_android_browser_login_password, "secret");
        prefs.put(R.string.pref_key_android_enable_global_proxy_port, "").commit();

        // There are no assertions, so the test passes as long as neither call throws.
        SAUtils.applyKNOXAppLocks(app, Constants.edm);
        SAUtils.applyKNOX(app);
    }
}
