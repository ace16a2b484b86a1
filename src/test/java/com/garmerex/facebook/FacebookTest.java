package com.garmerex.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.internal.NativeProtocol;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;
import com.garmerex.malimalihome.AppHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The run plays Facebook's sign-in: the login request goes out to FacebookActivity, and its result
 * comes back to the activity-result callback LoginManager registered, with a token made here.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

    private AppHost host;

    @Before
    public void setUp() {
        host = AppHost.start();
    }

    @Test
    public void loginGivesTheTokenFacebookReturned() throws Exception {
        String id = host.nextCallbackId("CubeFacebookPlugin");
        assertTrue(host.exec("CubeFacebookPlugin", "login", "[]").isEmpty());
        Intent sent = shadowOf(host.activity()).getNextStartedActivity();
        LoginClient.Request request = signInRequest(sent);
        assertTrue(request.getPermissions().containsAll(Arrays.asList("email", "public_profile", "user_friends")));

        Date expires = new Date(4102444800000L);
        Date dataAccess = new Date(4070908800000L);
        AccessToken token = new AccessToken("t0ken", request.getApplicationId(), "u42",
                request.getPermissions(), null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB,
                expires, new Date(), dataAccess);
        facebookReturns(sent, LoginClient.Result.createTokenResult(request, token));
        List<AppHost.Result> r = host.results(id);
        assertEquals(1, r.size());
        assertTrue(r.get(0).ok());
        assertTrue(r.get(0).keepCallback);
        JSONObject json = (JSONObject) r.get(0).message;
        assertEquals("t0ken", json.getString("accessToken"));
        assertEquals("000000000000000", json.getString("applicationId"));
        assertEquals("u42", json.getString("userId"));
        assertEquals(dataAccess.toString(), json.getString("dataAccessExpirationTime"));
        assertEquals(expires.toString(), json.getString("expires"));
    }

    @Test
    public void failedSignInGivesTheError() throws Exception {
        String id = host.nextCallbackId("CubeFacebookPlugin");
        host.exec("CubeFacebookPlugin", "login", "[]");
        Intent sent = shadowOf(host.activity()).getNextStartedActivity();
        facebookReturns(sent, LoginClient.Result.createErrorResult(signInRequest(sent), "denied by test", null));
        List<AppHost.Result> r = host.results(id);
        assertEquals(1, r.size());
        assertFalse(r.get(0).ok());
        JSONObject json = (JSONObject) r.get(0).message;
        assertEquals("-1", json.getString("code"));
        assertEquals("denied by test", json.getString("message"));
    }

    @Test
    public void shareLinkOpensTheShareDialog() {
        host.exec("CubeFacebookPlugin", "shareLinkToFacebook", "[\"https://example.com/s\"]");
        Intent sent = shadowOf(host.activity()).getNextStartedActivity();
        assertNotNull(sent);
        assertEquals(FacebookActivity.class.getName(), sent.getComponent().getClassName());
        Bundle dialog = sent.getBundleExtra(NativeProtocol.EXTRA_PROTOCOL_METHOD_ARGS);
        assertEquals("https://example.com/s", dialog.getBundle(NativeProtocol.WEB_DIALOG_PARAMS).getString("link"));
    }

    private static LoginClient.Request signInRequest(Intent sent) {
        assertEquals(FacebookActivity.class.getName(), sent.getComponent().getClassName());
        return sent.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
    }

    /** FacebookActivity finishes with the login result, as its LoginFragment does. */
    private void facebookReturns(Intent sent, LoginClient.Result result) {
        Intent data = new Intent().putExtra(LoginFragment.RESULT_KEY, result);
        shadowOf(host.activity()).receiveResult(sent, Activity.RESULT_OK, data);
        host.settle();
    }
}
