/*
 * Runs a Facebook read-permission login and reports the result through
 * FacebookLoginResultListener. login builds a new CallbackManager, starts the login with the
 * email, public_profile and user_friends permissions, and registers a callback that copies the
 * current access token's fields into a FacebookLoginResult. One shared instance is created when
 * its holder class first loads, and logout ends the session through the SDK's LoginManager.
 */
package com.garmerex.facebook;

import android.app.Activity;

import androidx.activity.result.ActivityResultRegistryOwner;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

public class FacebookLoginManager {
    /**
     * Both fields are replaced on every login call, so each attempt uses a fresh callback manager.
     */
    LoginManager loginManager;
    CallbackManager callbackManager;

    private static class FacebookLoginManagerInstance {
        private static final FacebookLoginManager INSTANCE = new FacebookLoginManager();
    }

    public static FacebookLoginManager getInstance() {
        return FacebookLoginManager.FacebookLoginManagerInstance.INSTANCE;
    }

    private FacebookLoginManager() {

    }

    public void login(Activity activity, final FacebookLoginResultListener loginResultListener) {
        callbackManager = CallbackManager.Factory.create();
        loginManager = LoginManager.getInstance();
        // The native Facebook app login is tried first, and the SDK falls back to another login
        // surface when the app is not available.
        LoginManager.getInstance().setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
        // The activity must implement ActivityResultRegistryOwner; otherwise this cast throws
        // ClassCastException before any callback is registered.
        LoginManager.getInstance().logInWithReadPermissions((ActivityResultRegistryOwner) activity, callbackManager, Arrays.asList("email", "public_profile", "user_friends"));
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                System.out.println("onSuccess2 loginResult=" + loginResult.toString());

                System.out.println("onSuccess2 loginResult.getAccessToken()=" + loginResult.getAccessToken());

                // The result is built from the SDK's current access token rather than from
                // loginResult, so it reflects whatever token the SDK holds after this login.
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                System.out.println("onSuccess2 accessToken.getApplicationId()=" + accessToken.getApplicationId());
                System.out.println("onSuccess2 accessToken.getUserId()=" + accessToken.getUserId());
                System.out.println("onSuccess2 accessToken.getDataAccessExpirationTime()=" + accessToken.getDataAccessExpirationTime());
                System.out.println("onSuccess2 accessToken.getExpires()=" + accessToken.getExpires().toString());

                boolean isLoggedIn = accessToken != null && !accessToken.isExpired();

                System.out.println("onSuccess2 isLoggedIn=" + isLoggedIn);

                FacebookLoginResult facebookLoginResult = new FacebookLoginResult();
                facebookLoginResult.setAccessToken(accessToken.getToken());
                facebookLoginResult.setApplicationId(accessToken.getApplicationId());
                facebookLoginResult.setUserId(accessToken.getUserId());
                facebookLoginResult.setDataAccessExpirationTime(accessToken.getDataAccessExpirationTime());
                facebookLoginResult.setExpires(accessToken.getExpires());

                if (loginResultListener != null) {
                    loginResultListener.onSuccess(facebookLoginResult);
                }
            }

            @Override
            public void onCancel() {

                // The listener may be null, in which case cancellation and the other outcomes are
                // dropped.
                if (loginResultListener != null) {
                    loginResultListener.onCancel();
                }
            }

            @Override
            public void onError(FacebookException e) {
                System.out.println("onError2 exception=" + e.getMessage());

                if (loginResultListener != null) {
                    // Only the exception message is passed on, and that message may be null.
                    loginResultListener.onError(e.getMessage());
                }
            }
        });
    }

    /**
     * Ends the SDK session; a later login starts over with a new callback manager.
     */
    public void logout() {
        LoginManager.getInstance().logOut();
    }
}
