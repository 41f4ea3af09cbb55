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
public class KeyguardManagerTest {

    public interface Keyguard extends IInterface {
        boolean inKeyguardRestrictedInputMode();
    }

    @Test
    public void screenLockFollowsTheKeyguard() {
        assertTrue(new KeyguardManager(ServiceProxy.of(Keyguard.class, Map.of("inKeyguardRestrictedInputMode", args -> true))).isScreenLock());
        assertFalse(new KeyguardManager(ServiceProxy.of(Keyguard.class, Map.of("inKeyguardRestrictedInputMode", args -> false))).isScreenLock());
    }

    @Test
    public void aMissingMethodLogsAndAnswersFalse() {
        assertFalse(new KeyguardManager(ServiceProxy.of(IInterface.class, Map.of())).isScreenLock());
        assertTrue(ShadowLog.getLogsForTag("firstview").get(0).msg.startsWith("Could not invoke method"));
    }
}
