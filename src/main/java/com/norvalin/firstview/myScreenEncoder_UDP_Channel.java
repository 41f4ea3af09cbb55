/*
 * Streams the device screen as encoded video over a DatagramChannel to a given port, optionally
 * putting a 16-byte header before each encoder output buffer. streamScreen_UDP_Channel runs a
 * capture session and reruns it once if a NullPointerException escapes. Each session pass builds a
 * codec and display sized from the current ScreenInfo, then encode_UDP_Channel drains output until
 * end of stream, a failed write, a rotation change or need_stop. A rotation change, or an encoding
 * error with a smaller fallback size, starts another pass with a fresh codec and display.
 * ptsOrigin, need_stop and the rotation state behind consumeRotationChange come from the
 * superclass.
 */
package com.norvalin.firstview;

import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.IBinder;
import android.view.Surface;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.List;

public class myScreenEncoder_UDP_Channel extends myScreenEncoder{
    /**
     * Reused for every header, which is a 4-byte marker, an 8-byte timestamp and a 4-byte size,
     * exactly 16 bytes, so it must be cleared before each fill.
     */
    private final ByteBuffer headerBuffer_UDP = ByteBuffer.allocate(16);


    public myScreenEncoder_UDP_Channel(boolean sendFrameMeta, int bitRate, int maxFps, List<CodecOption> codecOptions, String encoderName) {
        super(sendFrameMeta, bitRate, maxFps, codecOptions, encoderName);
    }

    public void streamScreen_UDP_Channel(Device device, DatagramChannel channel,int port) throws IOException {
        try {
            internalStreamScreen_UDP(device, channel, port);
        } catch (NullPointerException e) {
            // Retry once
            internalStreamScreen_UDP(device, channel, port);
        }
    }


    private void internalStreamScreen_UDP(Device device, DatagramChannel channel,int port) throws IOException {
        MediaFormat format = createFormat(bitRate, maxFps, codecOptions);
        // Registered before the first pass so that rotations during encoding are reported to
        // consumeRotationChange; it is removed in the outer finally.
        device.setRotationListener(this);
        boolean alive;
        try {
            // Each pass rebuilds the codec and display because the video size may have changed;
            // the inner finally releases the display, codec and surface on every pass, whether it
            // succeeded or failed.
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
                    // True means a rotation change ended encoding, so the do-while starts a new
                    // pass at the new size; false ends streaming.
                    alive = encode_UDP_Channel(codec, channel,port);
                    // do not call stop() on exception
                    Ln.i("alive = "+alive);
                    codec.stop();
                } catch (Exception e) {
                    Ln.e("Encoding error: " + Ln.getStackTrace(e));
                    int newMaxSize = chooseMaxSizeFallback(screenInfo.getVideoSize());
                    if (newMaxSize == 0) {
                        // nothing left to try
                        throw e;
                    }
                    Ln.e("Retry new size: "+newMaxSize);
                    // retry with a lower size
                    device.setMaxSize(newMaxSize);
                    // Forces another pass so that the codec is rebuilt for newMaxSize.
                    alive = true;
                } finally {
                    destroyDisplay(display);
                    codec.release();
                    if (surface != null) {
                        surface.release();
                    }
                }
            } while (alive && !need_stop);
            Ln.i("StreamScreen_UDP_Channel ended");

        } finally {
            device.setRotationListener(null);
        }
    }

    private boolean encode_UDP_Channel(MediaCodec codec, DatagramChannel channel,int port) throws IOException {
        boolean eos = false;
        boolean alive = true;
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        while (!eos && alive && !need_stop) {
            // A timeout of -1 blocks until the codec has something to report; negative ids carry
            // no buffer, so only ids of 0 or more are read and released.
            int outputBufferId = codec.dequeueOutputBuffer(bufferInfo, -1);
            eos = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            try {
                if (consumeRotationChange()) {
                    // must restart encoding with new size
                    Ln.i("consumeRotationChange");
                    // Breaking here returns true unless this dequeue also flagged end of stream,
                    // so the caller reconfigures instead of stopping.
                    break;
                }
                if (outputBufferId >= 0) {
                    ByteBuffer codecBuffer = codec.getOutputBuffer(outputBufferId);

                    if (sendFrameMeta) {
                        alive = writeFrameMeta_UDP_Channel(channel,port, bufferInfo, codecBuffer.remaining());
                    }

                    if (alive) {
                        alive = IO.writeFully_UDP_channel(codecBuffer, channel,port);
                    }

                }else{
                    Ln.i("outputBufferId < 0");
                }

            } catch (Exception e) {
                // Errors are only logged and the loop continues, with alive keeping its last
                // value.
                Ln.e(e.getMessage());
            } finally {
                if (outputBufferId >= 0) {
                    codec.releaseOutputBuffer(outputBufferId, false);
                }
            }
        }
        return !eos && alive;
    }


    private boolean writeFrameMeta_UDP_Channel(DatagramChannel channel,int port, MediaCodec.BufferInfo bufferInfo, int packetSize) throws IOException {
        ((Buffer) headerBuffer_UDP).clear();

        long pts;
        // Codec config buffers get -1 and leave the origin alone; the first media frame sets
        // ptsOrigin, so times of 5000 then 38333 µs give pts 0 then 33333.
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            pts = -1L; // non-media data packet
        } else {
            if (ptsOrigin == 0) {
                ptsOrigin = bufferInfo.presentationTimeUs;
            }
            pts = bufferInfo.presentationTimeUs - ptsOrigin;
        }

        headerBuffer_UDP.putInt(123456789);// frame marker
        headerBuffer_UDP.putLong(pts);// presentation time
        headerBuffer_UDP.putInt(packetSize);// packet size

        ((Buffer) headerBuffer_UDP).flip();

        // The header and payload are separate writes; a false result here means the payload of
        // this buffer is not sent.
        return IO.writeFully_UDP_channel(headerBuffer_UDP, channel,port);
    }
}
