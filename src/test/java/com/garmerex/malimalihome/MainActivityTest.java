/*
 * Starts the app host and checks the plugin entries whose class name begins with com.garmerex.
 * There must be 15 of them. Each must echo a non-empty first argument of coolMethod back as one
 * successful result, and must answer an empty one with one failed result.
 */
package com.garmerex.malimalihome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void everyPluginOfConfigXmlAnswersCoolMethod() {
        AppHost host = AppHost.start();
        List<String> services = new ArrayList<>();
        for (PluginEntry entry : host.pluginManager().getPluginEntries()) {
            if (entry.pluginClass.startsWith("com.garmerex.")) {
                services.add(entry.service);
            }
        }
        // The list itself is the failure message, so a wrong count shows which services were
        // found.
        assertEquals(services.toString(), 15, services.size());
        for (String service : services) {
            List<AppHost.Result> ok = host.exec(service, "coolMethod", "[\"hi\"]");
            assertEquals(service, 1, ok.size());
            assertTrue(service, ok.get(0).ok());
            assertEquals(service, "hi", ok.get(0).message);
            List<AppHost.Result> empty = host.exec(service, "coolMethod", "[\"\"]");
            assertEquals(service, 1, empty.size());
            assertFalse(service, empty.get(0).ok());
        }
    }
}
