/*
 * Calls watchRotation on the window manager interface reflectively, with the watcher and display
 * id. Any failure is logged and swallowed, so a Device still works but never hears of a rotation.
 */
package com.norvalin.firstview.wrappers;

import android.os.IInterface;
import android.view.IRotationWatcher;

import com.norvalin.firstview.Ln;

import java.lang.reflect.Method;

public final class WindowManager {

    private final IInterface manager;

    public WindowManager(IInterface manager) {
        this.manager = manager;
    }

    public void registerRotationWatcher(IRotationWatcher rotationWatcher, int displayId) {
        try {
            Method watchRotationMethod = manager.getClass().getMethod("watchRotation", IRotationWatcher.class, int.class);
            watchRotationMethod.invoke(manager, rotationWatcher, displayId);
        } catch (Exception e) {
            Ln.e("Could not register rotation watcher", e);
        }
    }
}
