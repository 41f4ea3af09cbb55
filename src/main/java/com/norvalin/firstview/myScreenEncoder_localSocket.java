/*
 * Streams the device screen as encoded video to a FileDescriptor, optionally putting a 16-byte
 * header before each encoder output buffer. streamScreen_localSocket runs a capture session and
 * reruns it once if a NullPointerException escapes. Each session pass configures a codec and
 * display from the current ScreenInfo, then encode_localsocket writes output buffers until end of
 * stream, a failed write, a rotation change or need_stop. A rotation change, or an encoding error
 * for which a smaller fallback size exists, leads to another pass with new resources. ptsOrigin,
 * need_stop and the rotation state come from the superclass.
 */
package com.norvalin.firstview;

import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.IBinder;
import android.view.Surface;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;

public class myScreenEncoder_localSocket extends myScreenEncoder{

    /**
     * Holds marker (4 bytes), timestamp (8) and size (4), 16 bytes in all; cleared and refilled
     * for every output buffer.
     */
    private final ByteBuffer headerBuffer_localSocket = ByteBuffer.allocate(16);

    public myScreenEncoder_localSocket(boolean sendFrameMeta, int bitRate, int maxFps, List<CodecOption> codecOptions, String encoderName) {
        super(sendFrameMeta, bitRate, maxFps, codecOptions, encoderName);
    }


    public void streamScreen_localSocket(Device device, FileDescriptor fd) throws IOException {
        try {
            internalStreamScreen_localSocket(device, fd);

        } catch (NullPointerException e) {
            // Retry once
            internalStreamScreen_localSocket(device, fd);
        }
    }

    private void internalStreamScreen_localSocket(Device device, FileDescriptor fd) throws IOException {
        MediaFormat format = createFormat(bitRate, maxFps, codecOptions);
        // Lets rotation events reach consumeRotationChange while encoding; the outer finally
        // always unregisters it.
        device.setRotationListener(this);
        boolean alive;
        try {
            // The finally below releases display, codec and surface at the end of every pass, so
            // each pass starts from new objects at the current size.
            do {
                MediaCodec codec = createCodec(encoderName);
                IBinder display = createDisplay();
                ScreenInfo screenInfo = device.getScreenInfo();
                Rect contentRect = screenInfo.getContentRect();

                Rect videoRect = screenInfo.getVideoSize().toRect();
                Rect unlockedVideoRect = screenInfo.getUnlockedVideoSize().toRect();
                int videoRotation = screenInfo.getVideoRotation();
                int layerStack = device.getLayerStack();

                setSize(format, videoRect.width(), videoRect.height());
                Surface surface = null;
                try {
                    configure(codec, format);
                    surface = codec.createInputSurface();
                    setDisplaySurface(display, surface, videoRotation, contentRect, unlockedVideoRect, layerStack);
                    codec.start();
                    // Returns true only when a rotation change stopped encoding, which makes the
                    // loop go round again.
                    alive = encode_localsocket(codec, fd);
                    Ln.i("alive = "+alive);
                    // do not call stop() on exception
                    codec.stop();
                } catch (Exception e) {
                    Ln.e("Encoding error: " + Ln.getStackTrace(e));
                    int newMaxSize = chooseMaxSizeFallback(screenInfo.getVideoSize());
                    // A result of 0 means no smaller size remains, so the error ends streaming;
                    // otherwise the max size is lowered and alive is set so the loop retries.
                    if (newMaxSize == 0) {
                        // nothing left to try
                        throw e;
                    }
                    Ln.e("Retry new size: "+newMaxSize);
                    // retry with a lower size
                    device.setMaxSize(newMaxSize);
                    alive = true;
                } finally {
                    destroyDisplay(display);
                    codec.release();
                    if (surface != null) {
                        surface.release();
                    }
                }
            } while (alive && !need_stop);
            Ln.i("StreamScreen_localSocket ended");
        } finally {
            device.setRotationListener(null);
        }
    }



    private boolean encode_localsocket(MediaCodec codec, FileDescriptor fd) throws IOException {
        boolean eos = false;
        boolean alive = true;
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        while (!eos && alive && !need_stop) {
            // Blocks with no timeout; a negative id is only logged, and releaseOutputBuffer runs
            // only for ids of 0 or more.
            int outputBufferId = codec.dequeueOutputBuffer(bufferInfo, -1);
            eos = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            try {
                if (consumeRotationChange()) {
                    // must restart encoding with new size
                    Ln.i("consumeRotationChange");
                    // eos and alive are usually unchanged here, so the method returns true and the
                    // caller reconfigures.
                    break;
                }
                if (outputBufferId >= 0) {
                    ByteBuffer codecBuffer = codec.getOutputBuffer(outputBufferId);

                    if (sendFrameMeta) {
                        alive = writeFrameMeta_localSocket(fd, bufferInfo, codecBuffer.remaining());
                    }

                    if (alive) {
                        // Skipped if the header write returned false, and that false then ends the
                        // loop.
                        alive = IO.writeFully_localSocket(codecBuffer, fd);
                    }

                }else{
                    Ln.i("outputBufferId < 0");
                }

            } catch (Exception e) {
                // Exceptions are logged but do not stop the loop.
                Ln.e(e.getMessage());
            } finally {
                if (outputBufferId >= 0) {
                    codec.releaseOutputBuffer(outputBufferId, false);
                }
            }
        }

        return !eos && alive;
    }


    private boolean writeFrameMeta_localSocket(FileDescriptor fd, MediaCodec.BufferInfo bufferInfo, int packetSize) throws IOException {
        ((Buffer) headerBuffer_localSocket).clear();

        long pts;
        // Config buffers are marked with pts -1; media frames are timed from the first one, e.g.
        // 9000 then 42333 µs give 0 and 33333.
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            pts = -1L; // non-media data packet
        } else {
            if (ptsOrigin == 0) {
                ptsOrigin = bufferInfo.presentationTimeUs;
            }
            pts = bufferInfo.presentationTimeUs - ptsOrigin;
        }

        headerBuffer_localSocket.putInt(123456789);// frame marker
        headerBuffer_localSocket.putLong(pts);// presentation time
        headerBuffer_localSocket.putInt(packetSize);// packet size

        ((Buffer) headerBuffer_localSocket).flip();

        // The header goes out in its own write, ahead of the payload sent by encode_localsocket.
        return IO.writeFully_localSocket(headerBuffer_localSocket, fd);
    }
}
