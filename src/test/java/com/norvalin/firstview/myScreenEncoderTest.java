package com.norvalin.firstview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class myScreenEncoderTest {

    private final myScreenEncoder encoder = new myScreenEncoder_UDP_Channel(true, 4000000, 0,
            Arrays.asList(new CodecOption("profile", 8), new CodecOption("vendor.name", "x")), null);

    @Test
    public void fallbackSizesShrinkDownToNone() {
        int maxSize = myScreenEncoder.chooseMaxSizeFallback(new Size(1440, 3120));
        assertEquals(2560, maxSize);
        int tries = 1;
        while (maxSize != 0) {
            maxSize = myScreenEncoder.chooseMaxSizeFallback(new Size(maxSize / 2, maxSize));
            tries++;
        }
        assertEquals(7, tries);
        assertEquals(0, myScreenEncoder.chooseMaxSizeFallback(new Size(480, 800)));
    }

    @Test
    public void rotationIsConsumedOnce() {
        assertFalse(encoder.consumeRotationChange());
        encoder.onRotationChanged(1);
        assertTrue(encoder.consumeRotationChange());
        assertFalse(encoder.consumeRotationChange());
    }

    @Test
    public void formatCarriesMaxFpsOnlyWhenSetAndEachCodecOption() {
        MediaFormat format = encoder.createFormat(4000000, 0, encoder.codecOptions);
        assertEquals(MediaFormat.MIMETYPE_VIDEO_AVC, format.getString(MediaFormat.KEY_MIME));
        assertEquals(4000000, format.getInteger(MediaFormat.KEY_BIT_RATE));
        assertFalse(format.containsKey("max-fps-to-encoder"));
        assertEquals(8, format.getInteger("profile"));
        assertEquals("x", format.getString("vendor.name"));
        assertEquals(30f, encoder.createFormat(4000000, 30, null).getFloat("max-fps-to-encoder"), 0f);
    }
}
