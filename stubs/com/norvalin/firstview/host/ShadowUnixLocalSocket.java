/*
 * Stand-in for the phone's unix sockets: Robolectric's LocalSocket cannot create one. This backs
 * it with a JDK Unix-domain socket at the temp folder's file of the socket's name (for example
 * /tmp/<name>), whose real descriptor the program writes to.
 */
package com.norvalin.firstview.host;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;

@Implements(LocalSocket.class)
public class ShadowUnixLocalSocket {

    private SocketChannel channel;

    public static Path path(String name) {
        return Path.of(System.getProperty("java.io.tmpdir"), name);
    }

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        channel = SocketChannel.open(StandardProtocolFamily.UNIX);
        try {
            channel.connect(UnixDomainSocketAddress.of(path(endpoint.getName())));
        } catch (IOException e) {
            channel.close();
            throw e;
        }
    }

    @Implementation
    protected FileDescriptor getFileDescriptor() throws ReflectiveOperationException {
        // the JDK's channel keeps its descriptor to itself; surefire opens sun.nio.ch for this
        Method getFD = channel.getClass().getDeclaredMethod("getFD");
        getFD.setAccessible(true);
        return (FileDescriptor) getFD.invoke(channel);
    }

    @Implementation
    protected void close() throws IOException {
        if (channel != null) {
            channel.close();
        }
    }
}
