/*
 * Runs Server.main end to end for each transport, with PhoneHost.install in place and the
 * firstview.frames property set to 3, then decodes what the receiver got. assertPackets expects a
 * config packet and three frames. Each may be preceded by a header of an int marker, the pts, the
 * payload size and, in 24-byte headers, a wall clock time. UDP is read from a bound loopback
 * channel, the local socket from a Unix domain server at the mapped path, and the content provider
 * from ReceiverProvider's file.
 */
package com.norvalin.firstview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import com.norvalin.firstview.host.PhoneHost;
import com.norvalin.firstview.host.ReceiverProvider;
import com.norvalin.firstview.host.ShadowUnixLocalSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each transport's job, run through the start as app_process would, on the host's stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {

    private static final int PACKET_SIZE = 512; // the stand-in codec's buffer size

    @Before
    public void setUp() {
        PhoneHost.install();
        System.setProperty("firstview.frames", "3");
    }

    @After
    public void tearDown() {
        System.clearProperty("firstview.frames");
    }

    /**
     * Checks the first packets: the config packet (pts -1, payload of 0s), then frame n with pts
     * rising from 0 and a payload of the byte n.
     */
    private static void assertPackets(byte[] stream, int headerSize, int packets) {
        ByteBuffer buffer = ByteBuffer.wrap(stream);
        long lastPts = -1;
        for (int n = 0; n < packets; n++) {
            if (headerSize > 0) {
                assertEquals(123456789, buffer.getInt());
                long pts = buffer.getLong();
                // The config packet carries pts -1 and the first frame pts 0; each later frame
                // must have a strictly larger pts than the one before.
                assertTrue(n == 0 ? pts == -1 : n == 1 ? pts == 0 : pts > lastPts);
                lastPts = pts;
                assertEquals(PACKET_SIZE, buffer.getInt());
                if (headerSize == 24) {
                    // A 24-byte header ends with a millisecond timestamp, accepted when it is
                    // within a minute of now.
                    assertEquals(System.currentTimeMillis(), buffer.getLong(), 60_000);
                }
            }
            for (int i = 0; i < PACKET_SIZE; i++) {
                assertEquals((byte) n, buffer.get());
            }
        }
    }

    private static byte[] receiveAll(DatagramChannel receiver) throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        ByteBuffer datagram = ByteBuffer.allocate(65536);
        // A non-blocking receive returns null once no datagram is queued, which ends the loop;
        // this relies on main having sent everything before it returned.
        receiver.configureBlocking(false);
        while (receiver.receive(datagram) != null) {
            stream.write(datagram.array(), 0, datagram.position());
            datagram.clear();
        }
        return stream.toByteArray();
    }

    @Test
    public void udpSendsHeadersAndPayloadsOrPayloadsAlone() throws Exception {
        try (DatagramChannel receiver = DatagramChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))) {
            String port = String.valueOf(((InetSocketAddress) receiver.getLocalAddress()).getPort());
            Server.main("udp", port);
            assertPackets(receiveAll(receiver), 16, 4);

            // Four "-" arguments skip ahead to frame meta, and false drops the headers, so only 4
            // * 512 payload bytes arrive.
            Server.main("udp", port, "-", "-", "-", "-", "false");
            byte[] payloads = receiveAll(receiver);
            assertEquals(4 * PACKET_SIZE, payloads.length);
            assertPackets(payloads, 0, 4);
        }
    }

    @Test
    public void localSocketStreamsUntilTheReceiverCloses() throws Exception {
        // With the frame property cleared, streaming goes on until the receiver closes after 4 *
        // (16 + 512) bytes, and the failed write ends main.
        System.clearProperty("firstview.frames");
        Path path = ShadowUnixLocalSocket.path("firstview-test");
        Files.deleteIfExists(path);
        byte[] stream = new byte[4 * (16 + PACKET_SIZE)];
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(UnixDomainSocketAddress.of(path));
            // The receiver reads on its own thread because main blocks while streaming. It stops
            // once the array is full or at end of stream, and closing the client makes the server
            // side's writes fail.
            Thread receiver = new Thread(() -> {
                try (SocketChannel client = server.accept()) {
                    ByteBuffer buffer = ByteBuffer.wrap(stream);
                    while (buffer.hasRemaining() && client.read(buffer) >= 0) {
                        // reads until the four packets are in
                    }
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
            receiver.start();
            Server.main("localSocket", "firstview-test");
            receiver.join();
        } finally {
            Files.deleteIfExists(path);
        }
        assertPackets(stream, 16, 4);
    }

    @Test
    public void localSocketWithNoReceiverLogsAndEnds() throws Exception {
        Server.main("localSocket", "firstview-nobody");
        // The connect failure is the first message logged under the tag, and main returns before
        // any encoder is made.
        assertTrue(ShadowLog.getLogsForTag("firstview").get(0).msg.startsWith("Could not connect to the local socket firstview-nobody"));
    }

    @Test
    public void contentProviderInsertsHeadersAndPayloads() throws Exception {
        Server.main("content provider");
        assertPackets(Files.readAllBytes(ReceiverProvider.file().toPath()), 24, 4);
    }

    @Test
    public void rawContentProviderEncodesWithARawCodec() throws Exception {
        AtomicInteger rawBuffers = new AtomicInteger();
        // The raw codec registered here copies each input buffer to its output and counts the
        // calls, which shows the raw transport encodes through a MIMETYPE_VIDEO_RAW codec.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_RAW, new ShadowMediaCodec.CodecConfig(PACKET_SIZE, PACKET_SIZE,
                (in, out) -> {
                    rawBuffers.incrementAndGet();
                    out.put(in);
                }));
        Server.main("content provider raw");
        assertPackets(Files.readAllBytes(ReceiverProvider.file().toPath()), 24, 4);
        assertTrue(rawBuffers.get() >= 4);
    }

    @Test
    public void unknownTransportOrMissingTargetPrintsTheUsage() throws Exception {
        Server.main("tcp", "27183");
        // "udp" without a port fails the length check and "tcp" fails the known-transport check;
        // each logs the usage once.
        Server.main("udp");
        assertEquals(2, ShadowLog.getLogsForTag("firstview").stream().filter(log -> log.msg.startsWith("usage:")).count());
    }
}
