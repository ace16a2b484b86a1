package com.garmerex.malimalihome.host;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for Facebook's web dialogs, the pages the Facebook SDK's WebDialog loads into its
 * WebView: the user accepts at once, and the page redirects to the dialog's redirect_uri as
 * Facebook does on success. The sign-in dialog (dialog/oauth) answers with a new access token, its
 * expiry and data access expiry, the granted scopes, the request's state and a signed_request with
 * the user's id (one id per app); the share dialogs (dialog/share, dialog/feed) answer with a new
 * post id. Other pages load as Robolectric's WebView loads them.
 */
@Implements(WebView.class)
public class FacebookStandIn extends ShadowWebView {

    private static final byte[] SECRET = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        Uri page = Uri.parse(url);
        if (page.getHost() == null || !page.getHost().endsWith("facebook.com") || page.getQueryParameter("redirect_uri") == null) {
            return;
        }
        String user = String.valueOf(100000000000000L + Math.abs((long) page.getQueryParameter("client_id").hashCode()));
        long now = System.currentTimeMillis() / 1000;
        Uri.Builder answer = new Uri.Builder();
        if (page.getPath().endsWith("/dialog/oauth")) {
            answer.appendQueryParameter("access_token", "EAA" + UUID.randomUUID().toString().replace("-", ""))
                    .appendQueryParameter("expires_in", String.valueOf(60 * 24 * 3600))
                    .appendQueryParameter("data_access_expiration_time", String.valueOf(now + 90 * 24 * 3600))
                    .appendQueryParameter("signed_request", signedRequest(user, now))
                    .appendQueryParameter("graph_domain", "facebook")
                    .appendQueryParameter("granted_scopes", page.getQueryParameter("scope"))
                    .appendQueryParameter("state", page.getQueryParameter("state"));
        } else if (page.getPath().matches(".*/dialog/(share|feed)")) {
            answer.appendQueryParameter("post_id", user + "_" + now);
        } else {
            return;
        }
        // the SDK decodes the fragment (Uri.getFragment) before it splits and decodes each value
        String location = page.getQueryParameter("redirect_uri") + "#" + Uri.encode(answer.build().getEncodedQuery(), "&=");
        WebView view = (WebView) realView;
        new Handler(Looper.getMainLooper()).post(() -> getWebViewClient().shouldOverrideUrlLoading(view, location));
    }

    /** Facebook's signed_request: signature.payload, the payload holding the user's id. */
    private static String signedRequest(String user, long issued) {
        try {
            byte[] payload = new JSONObject().put("algorithm", "HMAC-SHA256").put("issued_at", issued)
                    .put("user_id", user).toString().getBytes(StandardCharsets.UTF_8);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET, "HmacSHA256"));
            return Base64.encodeToString(mac.doFinal(payload), Base64.NO_WRAP) + "."
                    + Base64.encodeToString(payload, Base64.NO_WRAP);
        } catch (GeneralSecurityException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
