package net.zalnorio.mobilocker.helper.knox;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.samsung.android.knox.EnterpriseDeviceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SAUtilsTest {

    @After
    public void tearDown() {
        EnterpriseDeviceManager.setAPILevel(0);
    }

    @Test
    public void apiSupportStrictlyAbove() {
        EnterpriseDeviceManager.setAPILevel(17);
        assertTrue(SAUtils.isMDMAPISupported(16));
        assertFalse(SAUtils.isMDMAPISupported(17));
        assertFalse(SAUtils.isMDMAPISupported(18));
        assertTrue(SAUtils.isMDMAPISupported(0));
    }
}
