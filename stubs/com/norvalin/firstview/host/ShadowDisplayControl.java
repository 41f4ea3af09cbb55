/*
 * Stand-in for the phone's SurfaceFlinger as DisplayControl reaches it: Robolectric links no
 * native display code, so creating a virtual display hands out a plain token.
 */
package com.norvalin.firstview.host;

import android.os.Binder;
import android.os.IBinder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.android.server.display.DisplayControl", isInAndroidSdk = false)
public class ShadowDisplayControl {

    @Implementation
    protected static IBinder nativeCreateVirtualDisplay(String name, boolean secure, String uniqueId, float requestedRefreshRate) {
        return new Binder(name);
    }
}
