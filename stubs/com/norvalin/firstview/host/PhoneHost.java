/*
 * The host's stand-in for a phone, inside Robolectric: installs the power service, answering that
 * the screen is on (Robolectric's answers false to everything), and the receiving app's provider.
 * The display, encoder and unix socket stand-ins are shadows, listed in robolectric.properties.
 */
package com.norvalin.firstview.host;

import android.os.IPowerManager;

import com.norvalin.firstview.IO;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowServiceManager;

public final class PhoneHost {

    /**
     * Public, so that the wrappers' reflection may call it.
     */
    public static final class ScreenOnPowerService extends IPowerManager.Default {
        @Override
        public boolean isInteractive() {
            return true;
        }
    }

    private PhoneHost() {
    }

    public static void install() {
        ShadowServiceManager.addBinderService("power", IPowerManager.class, new ScreenOnPowerService());
        Robolectric.setupContentProvider(ReceiverProvider.class, IO.CONTENT_PROVIDER_URI.getAuthority());
    }
}
