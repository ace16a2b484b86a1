/*
 * Checks CubeFacebookPlugin's login and share actions through AppHost's Cordova bridge. The
 * success tests call bringUpScreens, so FacebookActivity is built and its result is handed back to
 * MainActivity. The failure test leaves screens alone, takes the started intent itself and feeds
 * back an error result. Results are read by callback id, so nextCallbackId is called before exec.
 */
package com.garmerex.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;
import com.garmerex.malimalihome.AppHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * Facebook's sign-in and share dialogs are the run's Facebook stand-in: the requests go out to
 * FacebookActivity, whose web dialog the stand-in answers, and its result comes back to the
 * activity-result callback the SDK registered.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

    /**
     * A fresh host for each test, started in setUp.
     */
    private AppHost host;

    @Before
    public void setUp() {
        host = AppHost.start();
    }

    @Test
    public void loginGivesTheTokenOfTheSignIn() throws Exception {
        // The no-op listener only turns on bringing up started screens.
        host.bringUpScreens(intent -> { });
        String id = host.nextCallbackId("CubeFacebookPlugin");
        host.exec("CubeFacebookPlugin", "login", "[]");
        // Allows 5 s for the round trip through FacebookActivity.
        List<AppHost.Result> r = host.waitFor(id, l -> !l.isEmpty(), 5000);
        assertEquals(1, r.size());
        assertTrue(r.get(0).ok());
        assertTrue(r.get(0).keepCallback);
        JSONObject json = (JSONObject) r.get(0).message;
        AccessToken token = AccessToken.getCurrentAccessToken();
        // Each field is compared with the token the SDK now holds, and the dates with their
        // toString form.
        assertEquals(token.getToken(), json.getString("accessToken"));
        assertEquals("000000000000000", json.getString("applicationId"));
        assertEquals(token.getUserId(), json.getString("userId"));
        assertEquals(token.getDataAccessExpirationTime().toString(), json.getString("dataAccessExpirationTime"));
        assertEquals(token.getExpires().toString(), json.getString("expires"));
    }

    @Test
    public void failedSignInGivesTheError() throws Exception {
        String id = host.nextCallbackId("CubeFacebookPlugin");
        host.exec("CubeFacebookPlugin", "login", "[]");
        // FacebookActivity finishes with an error result, as its LoginFragment does
        Intent sent = shadowOf(host.activity()).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), sent.getComponent().getClassName());
        LoginClient.Request request = sent.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
        // The error travels in the LoginFragment result extra, built from the same request, even
        // though the result code is RESULT_OK.
        shadowOf(host.activity()).receiveResult(sent, Activity.RESULT_OK, new Intent().putExtra(LoginFragment.RESULT_KEY,
                LoginClient.Result.createErrorResult(request, "denied by test", null)));
        host.settle();
        List<AppHost.Result> r = host.results(id);
        assertEquals(1, r.size());
        assertFalse(r.get(0).ok());
        JSONObject json = (JSONObject) r.get(0).message;
        // The plugin reports code "-1" and passes the error text through unchanged.
        assertEquals("-1", json.getString("code"));
        assertEquals("denied by test", json.getString("message"));
    }

    @Test
    public void shareLinkReachesTheShareCallback() {
        host.bringUpScreens(intent -> { });
        host.exec("CubeFacebookPlugin", "shareLinkToFacebook", "[\"https://example.com/s\"]");
        // Success shows up only as this exact log line under the plugin's tag; no callback result
        // is checked.
        assertTrue(ShadowLog.getLogsForTag("CubeFacebookPlugin").stream()
                .anyMatch(log -> log.msg.equals("shareLinkToFacebook  onSuccess")));
    }
}
