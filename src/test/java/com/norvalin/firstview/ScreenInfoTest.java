/*
 * Checks ScreenInfo.compute's rounding, max-size scaling and rotation rules on fixed sizes. It
 * then checks that Device reads the display Robolectric reports and recomputes on setMaxSize.
 */
package com.norvalin.firstview;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenInfoTest {

    private static void assertSize(int width, int height, Size size) {
        assertEquals(width + "x" + height, size.width + "x" + size.height);
    }

    @Test
    public void sidesAreMultiplesOfEightWithinTheMaxSize() {
        ScreenInfo unlimited = ScreenInfo.compute(1080, 2340, 0, 0, -1);
        assertEquals(2340, unlimited.getContentRect().height());
        // 2340 rounds down to 2336, the multiple of 8 below it, while 1080 already is one; the
        // content rect keeps 2340.
        assertSize(1080, 2336, unlimited.getUnlockedVideoSize());

        ScreenInfo limited = ScreenInfo.compute(2340, 1080, 1, 1024, -1);
        // 2340 is capped to 1024, and 1080 becomes 1080 * 1024 / 2340 = 472 by integer division,
        // already a multiple of 8.
        assertSize(1024, 472, limited.getUnlockedVideoSize());
        assertSize(1024, 472, limited.getVideoSize());
        assertEquals(0, limited.getVideoRotation());
    }

    @Test
    public void lockedOrientationTurnsTheVideoFromTheDisplays() {
        ScreenInfo quarter = ScreenInfo.compute(1080, 2340, 0, 0, 1);
        assertEquals(1, quarter.getVideoRotation());
        assertSize(1080, 2336, quarter.getUnlockedVideoSize());
        assertSize(2336, 1080, quarter.getVideoSize());

        ScreenInfo sameAsDisplay = ScreenInfo.compute(2340, 1080, 3, 0, 3);
        assertEquals(0, sameAsDisplay.getVideoRotation());
        ScreenInfo half = ScreenInfo.compute(2340, 1080, 3, 0, 1);
        // (1 - 3 + 4) % 4 = 2, a half turn, so the size keeps its orientation.
        assertEquals(2, half.getVideoRotation());
        assertSize(2336, 1080, half.getVideoSize());
    }

    @Test
    public void deviceReadsTheDisplayAndRecomputesForANewMaxSize() {
        Device device = new Device(0, -1);
        assertEquals(470, device.getScreenInfo().getContentRect().height());
        assertSize(320, 464, device.getScreenInfo().getVideoSize());
        device.setMaxSize(200);
        // The long side 470 becomes 200, and the short side scales down and rounds to a multiple
        // of 8, giving 136.
        assertSize(136, 200, device.getScreenInfo().getVideoSize());
    }
}
