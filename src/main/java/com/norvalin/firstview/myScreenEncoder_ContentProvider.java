package com.norvalin.firstview;

import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.IBinder;
import android.view.Surface;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.List;

public class myScreenEncoder_ContentProvider extends myScreenEncoder {

    private String protocol_type = "";
    /**
     * 24 bytes is exactly one header: int (4) + pts long (8) + size int (4) + wall-clock long (8).
     */
    private final ByteBuffer headerBuffer_ContentProvider = ByteBuffer.allocate(24);

    public myScreenEncoder_ContentProvider(boolean sendFrameMeta, int bitRate, int maxFps, List<CodecOption> codecOptions,
                                           String encoderName ,String ctype) {
        super(sendFrameMeta, bitRate, maxFps, codecOptions, encoderName);

        protocol_type = ctype;
        // Any other type keeps the superclass mime type.
        if(ctype.equals("content provider raw")) mime_type = MediaFormat.MIMETYPE_VIDEO_RAW;
    }

    public void streamScreen_ContentProvider(Device device, Method insert_method, Object obj) throws IOException {

        try {
            internalStreamScreen_ContentProvider(device,insert_method,obj);
        }catch (NullPointerException e){
            Ln.i("streamScreen_ContentProvider : "+ e.toString() );
            // A NullPointerException gets one retry. A second one propagates to the caller.
            internalStreamScreen_ContentProvider(device,insert_method,obj);
        }
    }

    private void internalStreamScreen_ContentProvider(Device device, Method insert_method, Object obj) throws IOException {
        Ln.i("internalStreamScreen_ContentProvider protocal_type= "+protocol_type);
        MediaFormat format = createFormat(bitRate, maxFps, codecOptions);
        device.setRotationListener(this);
        boolean alive;
        try {
            do {
                MediaCodec codec = createCodec(encoderName);
                IBinder display = createDisplay();
                ScreenInfo screenInfo = device.getScreenInfo();
                Rect contentRect = screenInfo.getContentRect();
                // include the locked video orientation
                Rect videoRect = screenInfo.getVideoSize().toRect();
                // does not include the locked video orientation
                Rect unlockedVideoRect = screenInfo.getUnlockedVideoSize().toRect();
                int videoRotation = screenInfo.getVideoRotation();
                int layerStack = device.getLayerStack();

                setSize(format, videoRect.width(), videoRect.height());

                Ln.i("videoRect = "+format.getInteger(MediaFormat.KEY_WIDTH)+" : "+format.getInteger(MediaFormat.KEY_HEIGHT)+" : "+videoRotation+" : "+layerStack);
                Ln.i("contentRect = "+contentRect.width()+" : "+contentRect.height());
                Ln.i("unlockedVideoRect = "+unlockedVideoRect.width()+" : "+unlockedVideoRect.height());

                Surface surface = null;
                try {
                    configure(codec, format);
                    surface = codec.createInputSurface();
                    setDisplaySurface(display, surface, videoRotation, contentRect, unlockedVideoRect, layerStack);
                    codec.start();
                    alive = encode_ContentProvider(codec, insert_method, obj);
                    Ln.i("alive = "+alive);
                    // do not call stop() on exception, it would trigger an IllegalStateException
                    codec.stop();
                } catch (Exception e) {
                    Ln.e("Encoding error: " + Ln.getStackTrace(e));

                    int newMaxSize = chooseMaxSizeFallback(screenInfo.getVideoSize());
                    // Zero means there is no smaller size to fall back to. The rethrow is caught
                    // and logged by the outer handler.
                    if (newMaxSize == 0) {
                        // Definitively fail
                        throw e;
                    }

                    // Retry with the fallback max size
                    Ln.e("Retry new size: " + newMaxSize);
                    device.setMaxSize(newMaxSize);
                    // Forces one more iteration, which uses the reduced max size.
                    alive = true;
                } finally {
                    // The display, codec and surface are created anew on every iteration, so each
                    // one is released here.
                    destroyDisplay(display);
                    codec.release();
                    if (surface != null) {
                        surface.release();
                    }
                }
            }while (alive && !need_stop);
            Ln.i("StreamScreen_ContentProvider ended");
        } catch (Exception e) {
            Ln.i("internalStreamScreen_ContentProvider : "+Ln.getStackTrace(e));
        } finally {
            // Unregisters the listener added at the start of streaming, even on failure.
            device.setRotationListener(null);
        }
    }

    private boolean encode_ContentProvider(MediaCodec codec, Method insert_method, Object obj) throws IOException {
        Ln.i("encode_ContentProvider's sendFrameMeta = "+sendFrameMeta);
        boolean eof = false;
        boolean restart = true;
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        int consecutive_negatives = 0;
        // The loop ends on a rotation change, end of stream, a failed write, or a stop request. It
        // also ends after more than 6000 consecutive empty polls while the screen is off.
        while (!consumeRotationChange() && !eof && restart && !need_stop && !(consecutive_negatives>6000&&!Device.isScreenOn())) {
            long tm_start = System.nanoTime();
            // A timeout of 0 makes this non-blocking, so each empty poll adds one to the counter.
            int outputBufferId = codec.dequeueOutputBuffer(bufferInfo, 0);
            eof = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            try {
                if (consumeRotationChange()) {
                    Ln.i("consumeRotationChange");
                    break;
                }

                if (outputBufferId >= 0) {
                    consecutive_negatives = 0;
                    ByteBuffer codecBuffer = codec.getOutputBuffer(outputBufferId);

                    if (sendFrameMeta) {
                        restart = writeFrameMeta_ContentProvider(insert_method, obj, bufferInfo, codecBuffer.remaining());
                    }

                    if (restart) {
                        restart = IO.writeFully_ContentProvider(codecBuffer, insert_method, obj);
                    }
                    Ln.i("AAAAAAAAAAAAAA "+(System.nanoTime()-tm_start)/1000000);
                }else consecutive_negatives++;
            } catch (Exception e) {
                // log and keep encoding
                Ln.e("encode_ContentProvider : "+Ln.getStackTrace(e));
            } finally {
                // This runs in finally, so the buffer goes back to the codec even when a write
                // throws.
                if (outputBufferId >= 0) {
                    codec.releaseOutputBuffer(outputBufferId, false);
                }
            }
        }
        // A true result tells the caller to rebuild the codec and display, as after a rotation.
        return !eof && restart;
    }

    private boolean writeFrameMeta_ContentProvider(Method insert_method, Object obj, MediaCodec.BufferInfo bufferInfo, int packetSize) throws IOException {
        headerBuffer_ContentProvider.clear();

        long pts;
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            pts = -1; // non-media data packet
        } else {
            // A ptsOrigin of 0 means unset. The first media packet fixes it, so that packet's pts
            // is 0 and later ones are relative to it.
            if (ptsOrigin == 0) {
                ptsOrigin = bufferInfo.presentationTimeUs;
            }
            pts = bufferInfo.presentationTimeUs - ptsOrigin;
        }
        // The header is always written in this order: fixed int, pts, packet size, then current
        // time in milliseconds. Readers depend on the 24-byte layout.
        headerBuffer_ContentProvider.putInt(123456789);
        headerBuffer_ContentProvider.putLong(pts);
        headerBuffer_ContentProvider.putInt(packetSize);
        headerBuffer_ContentProvider.putLong(System.currentTimeMillis());
        headerBuffer_ContentProvider.flip();
        return IO.writeFully_ContentProvider(headerBuffer_ContentProvider, insert_method, obj);
    }
}
