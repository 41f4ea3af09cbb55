/*
 * Each message goes to logcat under one tag and to standard output with an INFO or ERROR prefix.
 * The two-argument error form adds a newline and the throwable's printed stack trace, then logs
 * through the one-argument form.
 */
package com.norvalin.firstview;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Logs both to logcat and to standard output, which is what an app_process program shows.
 */
public final class Ln {

    private static final String TAG = "firstview";

    private Ln() {
    }

    public static void i(String message) {
        Log.i(TAG, message);
        System.out.println("INFO: " + message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
        System.out.println("ERROR: " + message);
    }

    public static void e(String message, Throwable throwable) {
        e(message + "\n" + getStackTrace(throwable));
    }

    public static String getStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
