package com.norvalin.firstview;

import android.graphics.Rect;

public final class ScreenInfo {

    /**
     * The display area that is captured, in the display's current rotation.
     */
    private final Rect contentRect;

    /**
     * The video size before the locked video orientation is applied.
     */
    private final Size unlockedVideoSize;

    /**
     * The rotation, in quarter turns, that the locked video orientation adds to the display's.
     */
    private final int videoRotation;

    private ScreenInfo(Rect contentRect, Size unlockedVideoSize, int videoRotation) {
        this.contentRect = contentRect;
        this.unlockedVideoSize = unlockedVideoSize;
        this.videoRotation = videoRotation;
    }

    /**
     * @param maxSize the largest side of the video, 0 for no limit
     * @param lockedVideoOrientation the video orientation in quarter turns, -1 to follow the display
     */
    public static ScreenInfo compute(int width, int height, int rotation, int maxSize, int lockedVideoOrientation) {
        int major = Math.max(width, height);
        int minor = Math.min(width, height);
        if (maxSize > 0 && major > maxSize) {
            minor = minor * maxSize / major;
            major = maxSize;
        }
        // encoders want each side a multiple of 8
        major &= ~7;
        minor &= ~7;
        Size unlocked = width > height ? new Size(major, minor) : new Size(minor, major);
        int videoRotation = lockedVideoOrientation == -1 ? 0 : (lockedVideoOrientation - rotation + 4) % 4;
        return new ScreenInfo(new Rect(0, 0, width, height), unlocked, videoRotation);
    }

    public Rect getContentRect() {
        return contentRect;
    }

    public Size getUnlockedVideoSize() {
        return unlockedVideoSize;
    }

    /**
     * The unlocked video size, turned a quarter when the locked video orientation asks for it.
     */
    public Size getVideoSize() {
        if (videoRotation % 2 == 0) {
            return unlockedVideoSize;
        }
        return new Size(unlockedVideoSize.height, unlockedVideoSize.width);
    }

    public int getVideoRotation() {
        return videoRotation;
    }
}
