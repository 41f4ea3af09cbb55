/*
 * Reports whether the keyguard currently restricts input by invoking the service's
 * inKeyguardRestrictedInputMode method through reflection. The lookup is done once and cached in a
 * field. Any reflection failure yields false.
 */
package com.norvalin.firstview.wrappers;

import android.os.IInterface;

import com.norvalin.firstview.Ln;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressWarnings("unused")
public class KeyguardManager {

    private final IInterface manager;

    /**
     * Starts null and is filled on the first isScreenLock call.
     */
    private Method inKeyguardRestrictedInputModeMethod;

    public KeyguardManager(IInterface manager) {
        this.manager = manager;
    }

    private Method getInKeyguardRestrictedInputModeMethod() throws NoSuchMethodException {
        if (inKeyguardRestrictedInputModeMethod == null) {
            inKeyguardRestrictedInputModeMethod = manager.getClass()
                    .getMethod("inKeyguardRestrictedInputMode");
        }
        return inKeyguardRestrictedInputModeMethod;
    }

    public boolean isScreenLock() {
        try {
            Method method = getInKeyguardRestrictedInputModeMethod();
            return (boolean)method.invoke(manager);
        } catch (InvocationTargetException | IllegalAccessException | NoSuchMethodException e) {
            Ln.e("Could not invoke method", e);
            // A failure reads as "not locked", so callers cannot tell an error apart from an
            // unlocked screen.
            return false;
        }
    }
}
