package com.norvalin.firstview.wrappers;

import android.os.IBinder;
import android.os.IInterface;

import java.lang.reflect.Method;

/**
 * Hands out the system services through the hidden android.os.ServiceManager.
 */
public final class ServiceManager {

    /**
     * Kept, as the content provider encoder asks it on every empty poll once the polls run long.
     */
    private static PowerManager powerManager;

    private ServiceManager() {
    }

    private static IInterface getService(String service, String type) {
        try {
            Method getServiceMethod = Class.forName("android.os.ServiceManager").getDeclaredMethod("getService", String.class);
            IBinder binder = (IBinder) getServiceMethod.invoke(null, service);
            Method asInterfaceMethod = Class.forName(type + "$Stub").getMethod("asInterface", IBinder.class);
            return (IInterface) asInterfaceMethod.invoke(null, binder);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static synchronized PowerManager getPowerManager() {
        if (powerManager == null) {
            powerManager = new PowerManager(getService("power", "android.os.IPowerManager"));
        }
        return powerManager;
    }

    public static WindowManager getWindowManager() {
        return new WindowManager(getService("window", "android.view.IWindowManager"));
    }
}
