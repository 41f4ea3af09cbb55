package com.norvalin.firstview;

import android.content.ContentValues;
import android.net.Uri;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

/**
 * Writes whole buffers to the three transports. Each answers false, without throwing, once the
 * peer is gone or refuses, so that the encoder loops end.
 */
public final class IO {

    /**
     * The receiving app's provider and the key under which it reads each packet's bytes.
     */
    public static final Uri CONTENT_PROVIDER_URI = Uri.parse("content://com.norvalin.firstview.receiver/packets");
    public static final String CONTENT_PROVIDER_KEY = "data";

    /**
     * The largest payload of one UDP datagram.
     */
    private static final int MAX_DATAGRAM_SIZE = 65507;

    private IO() {
    }

    private static byte[] remainingBytes(ByteBuffer from) {
        byte[] bytes = new byte[from.remaining()];
        from.get(bytes);
        return bytes;
    }

    public static boolean writeFully_localSocket(ByteBuffer from, FileDescriptor fd) {
        try {
            // not closed: that would close the socket's descriptor
            new FileOutputStream(fd).write(remainingBytes(from));
            return true;
        } catch (IOException e) {
            Ln.e("Could not write to the local socket: " + e.getMessage());
            return false;
        }
    }

    public static boolean writeFully_UDP_channel(ByteBuffer from, DatagramChannel channel, int port) {
        InetSocketAddress target = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        try {
            while (from.hasRemaining()) {
                ByteBuffer datagram = from.slice();
                datagram.limit(Math.min(datagram.remaining(), MAX_DATAGRAM_SIZE));
                channel.send(datagram, target);
                from.position(from.position() + datagram.limit());
            }
            return true;
        } catch (IOException e) {
            Ln.e("Could not send to port " + port + ": " + e);
            return false;
        }
    }

    /**
     * @param insertMethod ContentResolver's insert(Uri, ContentValues)
     * @param resolver the ContentResolver to call it on
     */
    public static boolean writeFully_ContentProvider(ByteBuffer from, Method insertMethod, Object resolver) {
        ContentValues values = new ContentValues();
        values.put(CONTENT_PROVIDER_KEY, remainingBytes(from));
        try {
            return insertMethod.invoke(resolver, CONTENT_PROVIDER_URI, values) != null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            Ln.e("Could not insert into " + CONTENT_PROVIDER_URI + ": " + e);
            return false;
        }
    }
}
