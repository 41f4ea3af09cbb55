/*
 * Keeps the main display's layer stack and a ScreenInfo computed from its logical size and
 * rotation, the max size and the locked video orientation. The constructor computes both once,
 * then registers a rotation watcher that recomputes them and tells the listener. setMaxSize also
 * recomputes at once. The listener may be set after construction; until then, rotations only
 * refresh the screen info.
 */
package com.norvalin.firstview;

import android.hardware.display.DisplayManagerGlobal;
import android.view.DisplayInfo;
import android.view.IRotationWatcher;

import com.norvalin.firstview.wrappers.ServiceManager;

/**
 * The phone's main display (display 0), as the hidden DisplayManagerGlobal describes it.
 */
public final class Device {

    public interface RotationListener {
        void onRotationChanged(int rotation);
    }

    private static final int DISPLAY_ID = 0;

    private final int lockedVideoOrientation;
    private int maxSize;
    private int layerStack;
    private ScreenInfo screenInfo;
    private RotationListener rotationListener;

    public Device(int maxSize, int lockedVideoOrientation) {
        this.maxSize = maxSize;
        this.lockedVideoOrientation = lockedVideoOrientation;
        updateScreenInfo();
        ServiceManager.getWindowManager().registerRotationWatcher(new IRotationWatcher.Stub() {
            @Override
            public void onRotationChanged(int rotation) {
                // Locks the Device itself, the same monitor as the synchronized methods, so
                // readers never see a layer stack and screen info from different rotations. The
                // listener call also cannot interleave with setRotationListener.
                synchronized (Device.this) {
                    updateScreenInfo();
                    if (rotationListener != null) {
                        rotationListener.onRotationChanged(rotation);
                    }
                }
            }
        }, DISPLAY_ID);
    }

    private synchronized void updateScreenInfo() {
        DisplayInfo displayInfo = DisplayManagerGlobal.getInstance().getDisplayInfo(DISPLAY_ID);
        layerStack = displayInfo.layerStack;
        screenInfo = ScreenInfo.compute(displayInfo.logicalWidth, displayInfo.logicalHeight, displayInfo.rotation,
                maxSize, lockedVideoOrientation);
    }

    public synchronized ScreenInfo getScreenInfo() {
        return screenInfo;
    }

    public synchronized int getLayerStack() {
        return layerStack;
    }

    public synchronized void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
        updateScreenInfo();
    }

    public synchronized void setRotationListener(RotationListener rotationListener) {
        this.rotationListener = rotationListener;
    }

    public static boolean isScreenOn() {
        return ServiceManager.getPowerManager().isScreenOn();
    }
}
