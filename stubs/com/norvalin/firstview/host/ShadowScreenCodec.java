/*
 * Stand-in for the phone's display feeding the hardware encoder's input surface. Robolectric's
 * MediaCodec shadow has no input surface; this one hands out a Surface and, while the codec runs,
 * queues a frame per interval of the max fps (else the frame rate): a codec-config buffer first,
 * then frames with rising presentation times. Frame n fills its buffer with the byte n. With the
 * system property firstview.frames set, the display ends the stream after that many frames.
 */
package com.norvalin.firstview.host;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.util.Arrays;

@Implements(MediaCodec.class)
public class ShadowScreenCodec extends ShadowMediaCodec {

    @RealObject
    private MediaCodec codec;
    private boolean hasInputSurface;
    private volatile boolean running;
    private Thread display;

    @Implementation
    protected Surface createInputSurface() {
        hasInputSurface = true;
        return new Surface();
    }

    @Override
    @Implementation
    protected void native_start() {
        super.native_start();
        if (hasInputSurface) {
            running = true;
            display = new Thread(this::feed, "display");
            display.start();
        }
    }

    @Implementation
    protected void native_stop() throws InterruptedException {
        running = false;
        if (display != null) {
            display.join();
        }
    }

    @Implementation
    protected void native_release() throws InterruptedException {
        native_stop();
    }

    private void feed() {
        MediaFormat format = codec.getInputFormat();
        float fps = format.containsKey("max-fps-to-encoder") ? format.getFloat("max-fps-to-encoder")
                : format.getInteger(MediaFormat.KEY_FRAME_RATE);
        long intervalUs = (long) (1_000_000 / fps);
        int frames = Integer.getInteger("firstview.frames", -1);
        long startUs = System.nanoTime() / 1000;
        int frame = 0;
        try {
            while (running) {
                int index = codec.dequeueInputBuffer(intervalUs);
                if (index < 0) {
                    continue;
                }
                if (frame > frames && frames >= 0) {
                    codec.queueInputBuffer(index, 0, 0, startUs + frame * intervalUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    return;
                }
                ByteBuffer buffer = codec.getInputBuffer(index);
                byte[] bytes = new byte[buffer.remaining()];
                Arrays.fill(bytes, (byte) frame);
                buffer.put(bytes);
                codec.queueInputBuffer(index, 0, bytes.length, startUs + frame * intervalUs,
                        frame == 0 ? MediaCodec.BUFFER_FLAG_CODEC_CONFIG : 0);
                frame++;
                Thread.sleep(intervalUs / 1000);
            }
        } catch (InterruptedException | IllegalStateException e) {
            // the codec stopped
        }
    }
}
