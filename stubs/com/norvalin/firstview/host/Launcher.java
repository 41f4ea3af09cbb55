/*
 * Runs the program's start inside Robolectric, the host that stands in for a phone here:
 * mvn -q test -Dtest=Launcher -Dargs="udp 27183"; quote an argument with spaces in single quotes.
 */
package com.norvalin.firstview.host;

import com.norvalin.firstview.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void run() throws Exception {
        List<String> args = new ArrayList<>();
        Matcher matcher = Pattern.compile("'([^']*)'|(\\S+)").matcher(System.getProperty("args", ""));
        while (matcher.find()) {
            args.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
        }
        PhoneHost.install();
        Server.main(args.toArray(new String[0]));
    }
}
