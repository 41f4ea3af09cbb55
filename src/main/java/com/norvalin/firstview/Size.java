/*
 * An immutable width and height, which toRect turns into a rectangle anchored at the origin.
 */
package com.norvalin.firstview;

import android.graphics.Rect;

public final class Size {

    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public Rect toRect() {
        return new Rect(0, 0, width, height);
    }
}
