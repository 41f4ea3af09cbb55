/*
 * Reads the transport from the first argument and, for localSocket and udp, the target from the
 * second. The options follow at a fixed offset and are read by position, so a missing trailing
 * argument or a "-" keeps its default. main builds one Device and hands it to the encoder for the
 * transport, which streams until its writes fail. The local socket is connected before streaming
 * and closed after it, the UDP channel is closed by try-with-resources, and the content provider
 * transports need a Context whose resolver receives the packets.
 */
package com.norvalin.firstview;

import android.app.ActivityThread;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.Uri;

import com.norvalin.firstview.wrappers.PowerManager;

import java.io.IOException;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * The program's start, as app_process runs it: streams the screen over the transport that the
 * arguments name.
 */
public final class Server {

    private static final String USAGE = "usage: localSocket <socket name> | udp <port> | \"content provider\" | \"content provider raw\","
            + " then [max size, 0: none] [bit rate] [max fps, 0: none] [locked video orientation 0-3, -1: none]"
            + " [frame meta true|false] [codec options key=value,...] [encoder name]; - keeps an option's default";

    private Server() {
    }

    /**
     * Gives null both past the end of args and for "-", which is how intArg and the string options
     * fall back to their defaults.
     */
    private static String arg(String[] args, int index) {
        return index < args.length && !args[index].equals("-") ? args[index] : null;
    }

    private static int intArg(String[] args, int index, int defaultValue) {
        String value = arg(args, index);
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    /**
     * A null text gives an empty list. Each value becomes an Integer when it parses as one and
     * stays a String otherwise; "profile=8,level=x" gives profile 8 and level "x".
     */
    private static List<CodecOption> parseCodecOptions(String text) {
        List<CodecOption> codecOptions = new ArrayList<>();
        if (text != null) {
            for (String option : text.split(",")) {
                String[] keyValue = option.split("=", 2);
                Object value;
                try {
                    value = Integer.valueOf(keyValue[1]);
                } catch (NumberFormatException e) {
                    value = keyValue[1];
                }
                codecOptions.add(new CodecOption(keyValue[0], value));
            }
        }
        return codecOptions;
    }

    public static void main(String... args) throws Exception {
        String transport = args.length > 0 ? args[0] : "";
        boolean contentProvider = transport.equals("content provider") || transport.equals("content provider raw");
        boolean known = contentProvider || transport.equals("localSocket") || transport.equals("udp");
        // Rejects an unknown transport, and localSocket or udp with no target. The && binds
        // tighter than ||, so the length check applies only to the two transports that take a
        // target.
        if (!known || !contentProvider && args.length < 2) {
            Ln.e(USAGE);
            return;
        }
        // the content providers have no target: their options follow the transport
        int first = contentProvider ? 1 : 2;
        int maxSize = intArg(args, first, 0);
        int bitRate = intArg(args, first + 1, 8000000);
        int maxFps = intArg(args, first + 2, 0);
        int lockedVideoOrientation = intArg(args, first + 3, -1);
        String frameMeta = arg(args, first + 4);
        // Frame meta defaults to true when omitted; any given text other than a case-insensitive
        // "true" turns it off.
        boolean sendFrameMeta = frameMeta == null || Boolean.parseBoolean(frameMeta);
        List<CodecOption> codecOptions = parseCodecOptions(arg(args, first + 5));
        String encoderName = arg(args, first + 6);

        Device device = new Device(maxSize, lockedVideoOrientation);
        if (transport.equals("udp")) {
            try (DatagramChannel channel = DatagramChannel.open()) {
                new myScreenEncoder_UDP_Channel(sendFrameMeta, bitRate, maxFps, codecOptions, encoderName)
                        .streamScreen_UDP_Channel(device, channel, Integer.parseInt(args[1]));
            }
        } else if (transport.equals("localSocket")) {
            LocalSocket socket = new LocalSocket();
            try {
                socket.connect(new LocalSocketAddress(args[1]));
            } catch (IOException e) {
                Ln.e("Could not connect to the local socket " + args[1], e);
                return;
            }
            try {
                new myScreenEncoder_localSocket(sendFrameMeta, bitRate, maxFps, codecOptions, encoderName)
                        .streamScreen_localSocket(device, socket.getFileDescriptor());
            } finally {
                socket.close();
            }
        } else {
            // Prefers the running application's context and falls back to the one
            // PowerManager.getContext gives when there is none.
            Context context = ActivityThread.currentApplication();
            if (context == null) {
                context = PowerManager.getContext();
            }
            // The whole transport string is passed on, which is the only place the raw variant
            // differs here. insert is looked up reflectively and handed on with the resolver.
            new myScreenEncoder_ContentProvider(sendFrameMeta, bitRate, maxFps, codecOptions, encoderName, transport)
                    .streamScreen_ContentProvider(device, ContentResolver.class.getMethod("insert", Uri.class, ContentValues.class),
                            context.getContentResolver());
        }
        Ln.i("Server ended");
    }
}
