package com.norvalin.firstview.wrappers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.IInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PowerManagerTest {

    public interface Power extends IInterface {
        boolean isInteractive();

        boolean isDeviceIdleMode();
    }

    private static PowerManager power(boolean answer) {
        return new PowerManager(ServiceProxy.of(Power.class, Map.of("isInteractive", args -> answer, "isDeviceIdleMode", args -> answer)));
    }

    @Test
    public void screenOnAndIdleModeFollowTheService() {
        assertTrue(power(true).isScreenOn());
        assertTrue(power(true).isIdleMode());
        assertFalse(power(false).isScreenOn());
        assertFalse(power(false).isIdleMode());
    }

    @Test
    public void aServiceWithoutTheMethodsAnswersFalse() {
        PowerManager power = new PowerManager(ServiceProxy.of(IInterface.class, Map.of()));
        assertFalse(power.isScreenOn());
        assertFalse(power.isIdleMode());
    }

    @Test
    public void showAllMethodsLogsEachMethod() {
        power(true).showAllMethods();
        assertTrue(ShadowLog.getLogsForTag("firstview").stream().anyMatch(log -> log.msg.contains("isDeviceIdleMode()")));
        assertTrue(ShadowLog.getLogsForTag("firstview").stream().anyMatch(log -> log.msg.contains("isInteractive()")));
    }
}
