/*
 * Checks the key pair and signing path end to end. The plugin is driven through AppHost.exec with
 * JSON argument arrays: init sets the alias and key size, then generateKeyPair stores a pair under
 * that alias. signData, signDataBase64String and getPublicKeyBase64String then all act on that
 * stored pair. Each signature is checked outside the plugin with a plain SHA256withRSA verifier
 * over the text's UTF-8 bytes. The second test calls CubeSecurityManager directly, without the
 * bridge.
 */
package com.garmerex.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.garmerex.malimalihome.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.List;

/** Job 28: key pair in the AndroidKeyStore, SHA256withRSA signatures that verify with the public key. */
@RunWith(RobolectricTestRunner.class)
public class CubeSecurityPluginTest {

    @Test
    public void signaturesVerifyWithThePublicKey() throws Exception {
        AppHost host = AppHost.start();
        // init must run first: it fixes the alias and the 2048-bit size that generateKeyPair uses,
        // and the modulus check below confirms the size reached the key.
        host.exec("CubeSecurityPlugin", "init", "[\"cube_key\", 2048]");
        host.exec("CubeSecurityPlugin", "generateKeyPair", "[]");
        PublicKey key = publicKey(host);
        assertEquals(2048, ((RSAPublicKey) key).getModulus().bitLength());

        // signData answers an ArrayBuffer, which the bridge carries as "A" + Base64
        List<AppHost.Result> raw = host.exec("CubeSecurityPlugin", "signData", "[\"order 42: 100 HKD\"]");
        assertTrue(raw.get(0).ok());
        // substring(1) drops the leading "A" marker so that only the Base64 part is decoded.
        byte[] rawSignature = Base64.getDecoder().decode(((String) raw.get(0).message).substring(1));
        List<AppHost.Result> b64 = host.exec("CubeSecurityPlugin", "signDataBase64String", "[\"用戶 7 登入\"]");
        byte[] b64Signature = Base64.getDecoder().decode((String) b64.get(0).message);

        assertTrue(verifies(key, "order 42: 100 HKD", rawSignature));
        assertTrue(verifies(key, "用戶 7 登入", b64Signature));
        // A valid signature over one text must fail for another text, so a verifier that accepts
        // anything would not pass.
        assertFalse(verifies(key, "order 42: 100 HKD", b64Signature));

        // a new pair under the same alias replaces the old one
        host.exec("CubeSecurityPlugin", "generateKeyPair", "[]");
        // The public key is fetched again after regeneration, so the old signature is checked
        // against the new pair held under the same alias.
        assertFalse(verifies(publicKey(host), "用戶 7 登入", b64Signature));
    }

    @Test
    public void noKeyGivesNoPublicKeyAndAWrongSignatureDoesNotVerify() throws Exception {
        CubeSecurityManager manager = new CubeSecurityManager(new CubeSecurityConfig("cube_key_2", 2048));
        // Before any pair exists under the alias, the manager answers null instead of throwing.
        assertNull(manager.getPublicKeyBase64String());

        manager.generateKeyPairAndSaveToKeyStore();
        byte[] signature = manager.signData("order 42: 100 HKD");
        manager.verifyData("order 42: 100 HKD".getBytes(StandardCharsets.UTF_8), signature);
        // verifyData reports a mismatch by throwing SignatureException, not by returning false;
        // the call on the line before passes only because it does not throw.
        assertThrows(SignatureException.class,
                () -> manager.verifyData("order 42: 900 HKD".getBytes(StandardCharsets.UTF_8), signature));
    }

    private static PublicKey publicKey(AppHost host) throws Exception {
        List<AppHost.Result> r = host.exec("CubeSecurityPlugin", "getPublicKeyBase64String", "[]");
        byte[] der = Base64.getDecoder().decode((String) r.get(0).message);
        // The plugin's Base64 text decodes to an X.509 public key encoding, the form
        // X509EncodedKeySpec expects.
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
    }

    private static boolean verifies(PublicKey key, String text, byte[] signature) throws Exception {
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update(text.getBytes(StandardCharsets.UTF_8));
        return verifier.verify(signature);
    }
}
