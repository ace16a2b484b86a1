/*
 * Checks how PushMessageManager hands notification clicks to plugin callbacks in a started
 * AppHost. A click that comes before any listener is held and sent when CubeCommonPushPlugin
 * registers, and later clicks reach that kept callback. Once CommonUtilsPlugin registers, only it
 * receives new clicks.
 */
package com.garmerex.cordova.plugins.commonPush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garmerex.common.push.PushMessageManager;
import com.garmerex.malimalihome.AppHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Job 11: notification clicks reach the plugin that registered last, kept. */
@RunWith(RobolectricTestRunner.class)
public class CubeCommonPushPluginTest {

    /**
     * Asserts that the result at index went to callbackId as a kept success whose message has
     * extras.title equal to title.
     */
    private static void assertKept(List<AppHost.Result> results, int index, String callbackId, String title) {
        AppHost.Result r = results.get(index);
        assertEquals(callbackId, r.callbackId);
        assertTrue(r.ok() && r.keepCallback);
        assertEquals(title, ((JSONObject) r.message).optJSONObject("extras").optString("title"));
    }

    /**
     * Builds a click payload as the plugins forward it: an extras object holding the title.
     */
    private static JSONObject click(String title) throws Exception {
        return new JSONObject().put("extras", new JSONObject().put("title", title));
    }

    @Test
    public void clickBeforeAndAfterRegistration() throws Exception {
        AppHost host = AppHost.start();
        PushMessageManager manager = PushMessageManager.getInstance();
        // no listener left from an earlier app start in this process
        manager.registerClickNotificationListener(null);

        manager.onClickNotification(click("early"));
        String push = host.nextCallbackId("CubeCommonPushPlugin");
        List<AppHost.Result> stored = host.exec("CubeCommonPushPlugin", "onClickNotification", "[]");
        assertEquals(1, stored.size());
        // The early click is answered straight from the registering exec call, as its only result.
        assertKept(stored, 0, push, "early");

        manager.onClickNotification(click("late"));
        // Later clicks are delivered asynchronously, so settle runs pending work before results
        // are read. This click becomes the push callback's second result.
        host.settle();
        assertKept(host.results(push), 1, push, "late");

        String common = host.nextCallbackId("CommonUtilsPlugin");
        assertTrue(host.exec("CommonUtilsPlugin", "onClickNotification", "[]").isEmpty());
        manager.onClickNotification(click("again"));
        host.settle();
        // The new registration takes over delivery: the click reaches only the CommonUtilsPlugin
        // callback, and the push callback still holds just its two earlier results.
        assertEquals(1, host.results(common).size());
        assertKept(host.results(common), 0, common, "again");
        assertEquals(2, host.results(push).size());
    }
}
