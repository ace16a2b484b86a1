package com.garmerex.malimalihome;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The start: launches MainActivity under Robolectric, then reads calls from standard input, one a
 * line, "Service action [json args]" (or the user's "back", "tap|press|release view-id", or another
 * app's "start|send intent-uri"), and prints every PluginResult that comes back as
 * a JSON line as it arrives, and every screen that the app starts; the app runs on while the start
 * waits for a line, and after the last one until results stop.
 */
public class AppStart {
    private static final String END = new String("end of input");

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void run() throws Exception {
            // the calls arrive on their own thread, so that the app runs on while the start waits for one
            BlockingQueue<String> lines = new LinkedBlockingQueue<>();
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                    String line;
                    while ((line = in.readLine()) != null) {
                        lines.add(line);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                lines.add(END);
            });
            reader.setDaemon(true);
            AppHost host = AppHost.start();
            host.onResult(result -> System.out.println("result " + result.toJson()));
            host.bringUpScreens(intent -> {
                // a chooser, with the intent it offers to the apps
                Intent offered = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
                System.out.println("activity " + intent.toUri(0) + (offered == null ? "" : " offering " + offered.toUri(0)));
            });
            host.settle();
            System.out.println("started " + host.activity().getClass().getName());
            reader.start();
            String line;
            while ((line = lines.poll()) != END) {
                if (line == null) {
                    host.step();
                    continue;
                }
                String[] call = line.trim().split("\\s+", 3);
                String rest = line.trim().substring(call[0].length()).trim();
                try {
                    switch (call[0]) {
                        case "" -> { }
                        case "back" -> host.back();
                        case "tap", "press", "release" -> host.touch(call[0], rest);
                        case "start" -> host.launch(Intent.parseUri(rest, 0));
                        case "send" -> host.broadcast(Intent.parseUri(rest, 0));
                        default -> host.exec(call[0], call.length > 1 ? call[1] : "", call.length > 2 ? call[2] : "[]");
                    }
                } catch (IllegalArgumentException | URISyntaxException e) {
                    System.out.println("error " + e.getMessage());
                }
            }
            host.settle();
        }
    }
}
