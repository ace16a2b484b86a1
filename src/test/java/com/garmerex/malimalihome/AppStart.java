package com.garmerex.malimalihome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The start: launches MainActivity under Robolectric, then reads calls from standard input, one a
 * line, "Service action [json args]" (or "back"), and prints every PluginResult that comes back as
 * a JSON line, and every screen that a call starts.
 */
public class AppStart {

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
            AppHost host = AppHost.start();
            host.settle();
            System.out.println("started " + host.activity().getClass().getName());
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while ((line = in.readLine()) != null) {
                String[] call = line.trim().split("\\s+", 3);
                if (call[0].isEmpty()) {
                    continue;
                }
                int from = host.arrived().size();
                if (call[0].equals("back")) {
                    host.back();
                } else {
                    host.exec(call[0], call.length > 1 ? call[1] : "", call.length > 2 ? call[2] : "[]");
                }
                // as the phone does, the app's own screens that a call starts come up
                Intent started;
                while ((started = shadowOf(host.activity()).getNextStartedActivity()) != null) {
                    System.out.println("activity " + started.toUri(0));
                    ComponentName screen = started.getComponent();
                    if (screen != null && screen.getPackageName().equals(host.activity().getPackageName())) {
                        Robolectric.buildActivity(Class.forName(screen.getClassName()).asSubclass(Activity.class), started).setup();
                        host.settle();
                    }
                }
                for (AppHost.Result result : host.arrived().subList(from, host.arrived().size())) {
                    System.out.println("result " + result.toJson());
                }
            }
        }
    }
}
