/*
 * Exposes key-pair generation, data signing and public-key export from CubeSecurityManager to
 * Cordova. The manager field is assigned only by the init action, which builds it from a key alias
 * and a key size. So init has to run before generateKeyPair, either signing action or
 * getPublicKeyBase64String, which otherwise dereference a null manager. Checked exceptions from
 * reading arguments or signing are rethrown as RuntimeException rather than reported through
 * callbackContext.
 */
package com.garmerex.cordova.plugins.security;

import com.garmerex.security.CubeSecurityConfig;
import com.garmerex.security.CubeSecurityManager;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class CubeSecurityPlugin extends CordovaPlugin{
    /**
     * Null until the init action assigns it.
     */
    CubeSecurityManager manager;
    /**
     * init and generateKeyPair return true without answering callbackContext, while the signing
     * and public-key actions reply with their result.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("coolMethod")) {
            String message = args.getString(0);
            this.coolMethod(message, callbackContext);
            return true;
        }else if (action.equals("init")) {
            this.init(args);
            return true;
        }
        else if (action.equals("generateKeyPair")) {
            this.generateKeyPair();
            return true;
        }
        else if (action.equals("signData")) {
            this.signData(args, callbackContext);

            return true;
        }
        else if (action.equals("signDataBase64String")) {
            this.signDataBase64String(args, callbackContext);
            return true;
        }
        else if(action.equals("getPublicKeyBase64String")){
            this.getPublicKeyBase64String(callbackContext);
            return true;
        }
        return false;
    }

    private void coolMethod(String message, CallbackContext callbackContext) {
        if (message != null && message.length() > 0) {
            callbackContext.success(message);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }
    /**
     * args[0] is the key alias and args[1] the integer key size, both passed through as given.
     * Calling init again replaces the manager.
     */
    private void init(JSONArray args) throws JSONException {
        String keyAlias = args.getString(0);
        int keySize = args.getInt(1);
        CubeSecurityConfig securityConfig = new CubeSecurityConfig(keyAlias, keySize);
        manager = new CubeSecurityManager(securityConfig);
    }
    private void generateKeyPair() {
        // No result is sent back on success. The key pair is stored by the manager in its keystore;
        // a failure escapes as an exception, which reaches JavaScript as an error.
        manager.generateKeyPairAndSaveToKeyStore();
    }

    /**
     * args[0] is signed as a string, and the raw signature bytes go back through success(byte[]),
     * which Cordova delivers to JavaScript as binary data.
     */
    private void signData(JSONArray args, CallbackContext callbackContext) {
        String data = null;
        try {
            data = args.getString(0);
        } catch (JSONException e) {
            // A missing or non-string argument is rethrown unchecked instead of being sent to
            // JavaScript as an error result.
            throw new RuntimeException(e);
        }
        byte[] signature = null;
        try {
            signature = manager.signData(data);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (SignatureException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        }
        callbackContext.success(signature);
    }

    /**
     * Follows the same flow as signData, but the manager encodes the signature as Base64 text, so
     * a plain string is sent back.
     */
    private void signDataBase64String(JSONArray args, CallbackContext callbackContext) {
        String data = null;
        try {
            data = args.getString(0);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        String base64String = null;

        try {
            base64String = manager.signDataToBase64String(data);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (SignatureException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        }
        callbackContext.success(base64String);
    }

    private void getPublicKeyBase64String(CallbackContext callbackContext){
        // Reads the public key of the pair held by the current manager; before generateKeyPair has
        // run there is none, and an error is sent back.
        String publicKeyBase64String = manager.getPublicKeyBase64String();
        if (publicKeyBase64String == null) {
            callbackContext.error("No key pair under this alias.");
            return;
        }
        callbackContext.success(publicKeyBase64String);
    }
}
