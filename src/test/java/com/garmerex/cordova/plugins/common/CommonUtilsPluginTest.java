/*
 * Runs CommonUtilsPlugin actions through a freshly started AppHost in each test. It checks their
 * results against real temp files, the intents Robolectric records as started, the default and
 * resource locales, the log files and back presses. exec returns the results sent for that one
 * call, and one() insists on a single success. Arguments travel as JSON array text built by
 * args().
 */
package com.garmerex.cordova.plugins.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.garmerex.common.language.LanguageUtil;
import com.garmerex.common.utils.FileUtils;
import com.garmerex.malimalihome.AppHost;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

/** Jobs 6 to 10 through CommonUtilsPlugin. */
@RunWith(RobolectricTestRunner.class)
public class CommonUtilsPluginTest {

    /**
     * Fails unless exactly one result came back and it is a success. The list's text is the
     * failure message, so an extra or missing result shows what actually arrived.
     */
    private static AppHost.Result one(List<AppHost.Result> results) {
        assertEquals(results.toString(), 1, results.size());
        assertTrue(results.get(0).ok());
        return results.get(0);
    }

    /**
     * Wraps the values in a JSONArray and returns its text, the form exec takes for arguments;
     * args("a", "b") gives ["a","b"].
     */
    private static String args(Object... values) {
        return new JSONArray(List.of(values)).toString();
    }

    @Test
    public void fileActionsWorkOnRealFiles() throws Exception {
        AppHost host = AppHost.start();
        File dir = Files.createTempDirectory("files").toFile();
        File src = new File(dir, "a.txt");
        Files.write(src.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        // The target's sub folder does not exist yet, so the copy only reads back if copyFile
        // creates the parent directory.
        File copy = new File(dir, "sub/b.txt");

        one(host.exec("CommonUtilsPlugin", "copyFile", args(src.getPath(), copy.getPath())));
        assertEquals("hello", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
        // getFileSize on the folder adds up both files under it: 5 bytes in a.txt plus 5 in
        // sub/b.txt gives 10, compared as a Double.
        assertEquals(10.0, one(host.exec("CommonUtilsPlugin", "getFileSize", args(dir.getPath()))).message);
        assertEquals(true, one(host.exec("CommonUtilsPlugin", "isFileExists", args(copy.getPath()))).message);

        // deleteFiles takes an array of paths. Passing the sub folder removes the copy inside it,
        // while a.txt one level up stays.
        host.exec("CommonUtilsPlugin", "deleteFiles", args(new JSONArray().put(copy.getParent())));
        assertEquals(false, one(host.exec("CommonUtilsPlugin", "isFileExists", args(copy.getPath()))).message);
        assertTrue(src.exists());

        // An arbitrary byte array; the check is only that the saved file holds these exact bytes
        // after the Base64 round trip.
        byte[] image = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, 1, 2, 3, (byte) 0xff, (byte) 0xd9};
        String saved = (String) one(host.exec("CommonUtilsPlugin", "saveImageBase64StringToDir",
                args(Base64.getEncoder().encodeToString(image), "images"))).message;
        // The message is the saved file's path, and its parent must be the named folder under the
        // app root directory.
        assertEquals(new File(FileUtils.getAppRootDirPath(host.activity()), "images"), new File(saved).getParentFile());
        assertArrayEquals(image, Files.readAllBytes(new File(saved).toPath()));
    }

    @Test
    public void appInfoAndSettingsScreens() {
        AppHost host = AppHost.start();
        assertEquals("2.14.86", one(host.exec("CommonUtilsPlugin", "getAppVersionName", "[]")).message);
        assertEquals(21486.0, one(host.exec("CommonUtilsPlugin", "getAppVersionCode", "[]")).message);
        // isIgnoringBatteryOptimizations answers a number, 0 here, while isNotifyOpen answers a
        // boolean.
        assertEquals(0.0, one(host.exec("CommonUtilsPlugin", "isIgnoringBatteryOptimizations", "[]")).message);
        assertEquals(true, one(host.exec("CommonUtilsPlugin", "isNotifyOpen", "[]")).message);

        // Each row gives an action, the Settings action its intent must carry, and the data URI
        // expected, or null where the intent has none.
        String[][] screens = {
                {"requestIgnoreBatteryOptimizations", Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, "package:com.garmerex.malimalihome"},
                {"openSystemSetting", Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:com.garmerex.malimalihome"},
                {"openSettingActivity", Settings.ACTION_APP_NOTIFICATION_SETTINGS, null}};
        for (String[] screen : screens) {
            host.exec("CommonUtilsPlugin", screen[0], "[]");
            // getNextStartedActivity pops recorded intents in order, so each pass sees the intent
            // its own call started.
            Intent intent = shadowOf(host.activity()).getNextStartedActivity();
            assertEquals(screen[1], intent.getAction());
            assertEquals(screen[2], intent.getDataString());
        }
    }

    @Test
    public void languageIsSetAndSystemLanguageRead() {
        AppHost host = AppHost.start();
        // The default locale is process wide, so it is saved and restored in finally to keep other
        // tests unaffected.
        Locale before = Locale.getDefault();
        try {
            // Each row pairs a system locale tag with the number getSystemLanguage must answer;
            // fr-FR falls back to 1, the same as zh-Hant-HK.
            String[][] systems = {{"zh-Hant-HK", "1"}, {"zh-Hans-CN", "2"}, {"en-GB", "3"}, {"fr-FR", "1"}};
            for (String[] system : systems) {
                Locale.setDefault(Locale.forLanguageTag(system[0]));
                assertEquals(system[0], Double.valueOf(system[1]),
                        one(host.exec("CommonUtilsPlugin", "getSystemLanguage", "[]")).message);
            }
            // setLanguage uses the same numbering: 3 sets the activity's resource locale to
            // English, then 1 sets it to traditional Chinese.
            host.exec("CommonUtilsPlugin", "setLanguage", "[3]");
            assertEquals(Locale.ENGLISH, host.activity().getResources().getConfiguration().getLocales().get(0));
            host.exec("CommonUtilsPlugin", "setLanguage", "[1]");
            assertEquals(Locale.TRADITIONAL_CHINESE, host.activity().getResources().getConfiguration().getLocales().get(0));
            // no text from the server yet: every key reads as empty
            assertEquals("", LanguageUtil.getText("title"));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void logWritesALineToTheLogFile() throws Exception {
        AppHost host = AppHost.start();
        one(host.exec("CommonUtilsPlugin", "log", args("Checkout", "paid 12.50")));
        // Only files under the app root whose names start with log_ count, and a single log call
        // must leave exactly one.
        File[] logs = new File(FileUtils.getAppRootDirPath(host.activity())).listFiles((d, n) -> n.startsWith("log_"));
        assertEquals(1, logs.length);
        String text = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        // The entry is written as E/tag: message and ends with a newline; the whole file text is
        // the failure message.
        assertTrue(text, text.contains("E/Checkout: paid 12.50\n"));
    }

    @Test
    public void backPressReachesTheRegisteredListener() {
        AppHost host = AppHost.start();
        // The id the next CommonUtilsPlugin call will use is read first, so back-press results can
        // be matched to it.
        String id = host.nextCallbackId("CommonUtilsPlugin");
        // Registering sends nothing at once; results arrive only on back presses.
        assertTrue(host.exec("CommonUtilsPlugin", "registerBackButtonEventListener", "[]").isEmpty());
        // Two presses show the callback is kept: each press yields one success to the same id with
        // keepCallback set.
        for (int press = 1; press <= 2; press++) {
            List<AppHost.Result> sent = host.back();
            assertEquals(1, sent.size());
            assertEquals(id, sent.get(0).callbackId);
            assertTrue(sent.get(0).ok() && sent.get(0).keepCallback);
        }
        // With the listener registered, back presses leave the activity running rather than
        // finishing it.
        assertTrue(!host.activity().isFinishing());
    }
}
