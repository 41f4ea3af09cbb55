/*
 * Holds the settings and helpers that each transport's encoder builds on: a MediaFormat from the
 * bit rate, fps cap and user codec options, and a codec created by name or by MIME type. It also
 * provides a virtual display whose projection maps the screen into the codec's input surface. As
 * the Device's rotation listener it only raises a flag, which the streaming loop takes through
 * consumeRotationChange. mime_type is read when the format and the codec are created, so any
 * change to it must come first.
 */
package com.norvalin.firstview;

import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.IBinder;
import android.view.Surface;
import android.view.SurfaceControl;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * What the three encoders share: the codec's format and creation, the virtual display that
 * mirrors the screen into the codec's input surface, and the rotation and size fallback rules.
 */
public abstract class myScreenEncoder implements Device.RotationListener {

    private static final String DISPLAY_NAME = "firstview";
    private static final int DEFAULT_FRAME_RATE = 60;
    private static final int DEFAULT_I_FRAME_INTERVAL = 10; // seconds
    private static final String KEY_MAX_FPS_TO_ENCODER = "max-fps-to-encoder";

    /**
     * The max sizes to retry with after an encoding error, largest first.
     */
    private static final int[] MAX_SIZE_FALLBACK = {2560, 1920, 1600, 1280, 1024, 800};

    /**
     * Set from the rotation callback and cleared by whoever polls consumeRotationChange. getAndSet
     * reports each change at most once.
     */
    private final AtomicBoolean rotationChanged = new AtomicBoolean();

    protected final boolean sendFrameMeta;
    protected final int bitRate;
    protected final int maxFps;
    protected final List<CodecOption> codecOptions;
    protected final String encoderName;
    protected String mime_type = MediaFormat.MIMETYPE_VIDEO_AVC;
    protected volatile boolean need_stop;
    protected long ptsOrigin;

    public myScreenEncoder(boolean sendFrameMeta, int bitRate, int maxFps, List<CodecOption> codecOptions, String encoderName) {
        this.sendFrameMeta = sendFrameMeta;
        this.bitRate = bitRate;
        this.maxFps = maxFps;
        this.codecOptions = codecOptions;
        this.encoderName = encoderName;
    }

    @Override
    public void onRotationChanged(int rotation) {
        rotationChanged.set(true);
    }

    /**
     * Answers whether a rotation came since the last call and resets the flag in the same step, so
     * two rotations before one poll count as one.
     */
    public boolean consumeRotationChange() {
        return rotationChanged.getAndSet(false);
    }

    /**
     * @return the next smaller max size below the failed video size, or 0 when none is left
     */
    protected static int chooseMaxSizeFallback(Size failedSize) {
        // Walks the list from the largest value down and picks the first one below the failed
        // size's longer side. For a 1920x1080 failure that is 1600; for anything at or under 800
        // nothing qualifies, so the answer is 0.
        int currentMaxSize = Math.max(failedSize.width, failedSize.height);
        for (int value : MAX_SIZE_FALLBACK) {
            if (value < currentMaxSize) {
                return value;
            }
        }
        return 0;
    }

    protected MediaFormat createFormat(int bitRate, int maxFps, List<CodecOption> codecOptions) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime_type);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, DEFAULT_FRAME_RATE);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, DEFAULT_I_FRAME_INTERVAL);
        // The key is only set for a positive cap, so 0 adds nothing to the format.
        if (maxFps > 0) {
            format.setFloat(KEY_MAX_FPS_TO_ENCODER, maxFps);
        }
        if (codecOptions != null) {
            for (CodecOption option : codecOptions) {
                Object value = option.getValue();
                // Each option's setter follows its Java type; anything else, a null value
                // included, is stored as its String.valueOf text.
                if (value instanceof Integer) {
                    format.setInteger(option.getKey(), (Integer) value);
                } else if (value instanceof Long) {
                    format.setLong(option.getKey(), (Long) value);
                } else if (value instanceof Float) {
                    format.setFloat(option.getKey(), (Float) value);
                } else {
                    format.setString(option.getKey(), String.valueOf(value));
                }
            }
        }
        return format;
    }

    protected MediaCodec createCodec(String encoderName) throws IOException {
        // An explicit name picks that exact codec; otherwise the platform chooses an encoder for
        // mime_type.
        if (encoderName != null) {
            return MediaCodec.createByCodecName(encoderName);
        }
        return MediaCodec.createEncoderByType(mime_type);
    }

    protected static void setSize(MediaFormat format, int width, int height) {
        format.setInteger(MediaFormat.KEY_WIDTH, width);
        format.setInteger(MediaFormat.KEY_HEIGHT, height);
    }

    protected static void configure(MediaCodec codec, MediaFormat format) {
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    }

    /**
     * Creates a virtual display of the screen: through SurfaceControl where the release has it,
     * else through DisplayControl (Android 14 and later).
     */
    protected static IBinder createDisplay() {
        try {
            // The false argument is the display's secure flag.
            return (IBinder) displayMethod("createDisplay", "createVirtualDisplay", String.class, boolean.class)
                    .invoke(null, DISPLAY_NAME, false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not create display", e);
        }
    }

    protected static void destroyDisplay(IBinder display) {
        try {
            displayMethod("destroyDisplay", "destroyVirtualDisplay", IBinder.class).invoke(null, display);
        } catch (ReflectiveOperationException e) {
            Ln.e("Could not destroy display", e);
        }
    }

    private static Method displayMethod(String name, String displayControlName, Class<?>... parameterTypes)
            throws ReflectiveOperationException {
        try {
            return SurfaceControl.class.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException e) {
            // When SurfaceControl lacks the method, the other name is looked up on DisplayControl.
            // If that fails too, the exception reaches the caller: createDisplay throws, while
            // destroyDisplay only logs.
            return Class.forName("com.android.server.display.DisplayControl").getMethod(displayControlName, parameterTypes);
        }
    }

    /**
     * Binds the display to the encoder's input surface, with its projection and layer stack, in
     * one transaction.
     */
    protected static void setDisplaySurface(IBinder display, Surface surface, int orientation, Rect deviceRect,
                                            Rect displayRect, int layerStack) {
        // Applying the three settings in one transaction keeps the display from ever pairing a new
        // surface with an old projection or layer stack.
        new SurfaceControl.Transaction()
                .setDisplaySurface(display, surface)
                .setDisplayProjection(display, orientation, deviceRect, displayRect)
                .setDisplayLayerStack(display, layerStack)
                .apply();
    }
}
