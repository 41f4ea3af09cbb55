/*
 * Checks each of IO's three writes once where the peer accepts and once where it cannot, expecting
 * either true with every byte delivered or false without an exception. The content provider case
 * relies on PhoneHost.install and reads the result back from ReceiverProvider's file.
 */
package com.norvalin.firstview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.norvalin.firstview.host.PhoneHost;
import com.norvalin.firstview.host.ReceiverProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class IOTest {

    /**
     * Ten bytes, small enough to fit in one datagram and one insert.
     */
    private static final byte[] BYTES = "0123456789".getBytes();

    /**
     * A receiving provider that refuses every insert.
     */
    public static class RefusingResolver {
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }
    }

    @Test
    public void localSocketWritesAllOrAnswersFalse() throws Exception {
        File file = File.createTempFile("firstview", ".bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            ByteBuffer buffer = ByteBuffer.wrap(BYTES);
            assertTrue(IO.writeFully_localSocket(buffer, out.getFD()));
            assertFalse(buffer.hasRemaining());
        }
        assertArrayEquals(BYTES, Files.readAllBytes(file.toPath()));
        file.delete();
        // A new FileDescriptor refers to no open file, so the write throws IOException and IO
        // answers false.
        assertFalse(IO.writeFully_localSocket(ByteBuffer.wrap(BYTES), new FileDescriptor()));
    }

    @Test
    public void udpSplitsIntoDatagramsThatFitOrAnswersFalse() throws Exception {
        try (DatagramChannel receiver = DatagramChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
             DatagramChannel sender = DatagramChannel.open()) {
            int port = ((InetSocketAddress) receiver.getLocalAddress()).getPort();
            // 70000 bytes exceed one datagram, so IO sends 65507 bytes and then 70000 - 65507 =
            // 4493, which are read back as two datagrams in order.
            assertTrue(IO.writeFully_UDP_channel(ByteBuffer.allocate(70000), sender, port));
            ByteBuffer datagram = ByteBuffer.allocate(70000);
            receiver.receive(datagram);
            assertEquals(65507, datagram.position());
            datagram.clear();
            receiver.receive(datagram);
            assertEquals(70000 - 65507, datagram.position());
            // Sending on a closed channel throws ClosedChannelException, an IOException, which IO
            // turns into false.
            sender.close();
            assertFalse(IO.writeFully_UDP_channel(ByteBuffer.wrap(BYTES), sender, port));
        }
    }

    @Test
    public void contentProviderInsertsTheBytesOrAnswersFalse() throws Exception {
        PhoneHost.install();
        Method insert = ContentResolver.class.getMethod("insert", Uri.class, ContentValues.class);
        // The real ContentResolver.insert runs against the application's resolver, and
        // ReceiverProvider.file() must then hold exactly the bytes sent.
        assertTrue(IO.writeFully_ContentProvider(ByteBuffer.wrap(BYTES), insert, RuntimeEnvironment.getApplication().getContentResolver()));
        assertArrayEquals(BYTES, Files.readAllBytes(ReceiverProvider.file().toPath()));

        // insert is looked up on RefusingResolver itself, since IO invokes whatever Method it is
        // given; its null Uri reads as a refusal.
        Method refusingInsert = RefusingResolver.class.getMethod("insert", Uri.class, ContentValues.class);
        assertFalse(IO.writeFully_ContentProvider(ByteBuffer.wrap(BYTES), refusingInsert, new RefusingResolver()));
        // a failing call answers false too
        assertFalse(IO.writeFully_ContentProvider(ByteBuffer.wrap(BYTES), insert, null));
    }
}
