/*
 * Creates an RSA key pair in the Android KeyStore, under the alias and size from a
 * CubeSecurityConfig, and signs strings and checks signatures with it using SHA256withRSA. Key
 * generation must come first: the sign path reads the private key, and the verify and export paths
 * read the public key from the certificate stored with the alias. Every method opens the store
 * afresh with load(null), so no key or store object is kept between calls and the config is the
 * only shared state. Public keys and signatures can be exported as raw bytes or as NO_WRAP Base64
 * text.
 */
package com.garmerex.security;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

public class CubeSecurityManager {

    private static final String KEYSTORE_PROVIDER = "AndroidKeyStore";
    /**
     * Supplies the alias and key size to every call and is never changed here; with a null config
     * every method after the constructor throws.
     */
    CubeSecurityConfig config = null;
    public CubeSecurityManager(CubeSecurityConfig config)
    {
        this.config = config;
    }

    // 生成密钥对并保存到 Android KeyStore
    public void generateKeyPairAndSaveToKeyStore() {
        try {
            // With the AndroidKeyStore provider the key is made inside the store and kept under
            // the alias when generateKeyPair runs.
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", KEYSTORE_PROVIDER);
            // set mode
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(config.getKeyAlias(),
                    KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                    .setKeySize(config.getKeySize())
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                    .build();
            // The spec allows the key only to sign and verify with SHA-256 and PKCS#1 v1.5
            // padding, which is exactly what the SHA256withRSA calls below use; another digest or
            // padding would be refused by the store. A null key size fails the unboxing in
            // setKeySize with NullPointerException, which the catch turns into a RuntimeException.
            keyPairGenerator.initialize(spec);
            // generate key
            KeyPair keyPair = keyPairGenerator.generateKeyPair();

            PrivateKey privateKey = keyPair.getPrivate();
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
            // load(null) must come before any read or write, since a KeyStore that is not loaded
            // throws KeyStoreException; AndroidKeyStore takes no stream or password.
            keyStore.load(null);
            // put key, with the certificate chain the store made for the pair
            KeyStore.PrivateKeyEntry privateKeyEntry = new KeyStore.PrivateKeyEntry(privateKey,
                    keyStore.getCertificateChain(config.getKeyAlias()));
            // The entry is set under the same alias with the chain that generation produced and no
            // protection parameter.
            keyStore.setEntry(config.getKeyAlias(), privateKeyEntry, null);
        } catch (Exception e) {
            // the caller is told that no key was made, and why
            throw new RuntimeException(e);
        }
    }

    // 获取公钥字节数据
    public byte[] getPublicKeyData() {
        PublicKey publicKey = loadPublicKeyFromKeyStore();
        // Yields the standard X.509 encoding of the public key, or null when the alias has no key.
        return publicKey == null ? null : publicKey.getEncoded();
    }

    public String getPublicKeyBase64String() {
        byte[] publicKeyData = getPublicKeyData();
        // With keySize 2048 the X.509 encoding is 294 bytes, which NO_WRAP turns into one
        // 392-character line with no line breaks.
        return publicKeyData == null ? null : Base64.encodeToString(publicKeyData, Base64.NO_WRAP);
    }

    // 使用保存在 Android KeyStore 中的私钥计算签名
    public byte[] signData(String data) throws NoSuchAlgorithmException, SignatureException, InvalidKeyException {
        // This is null when the alias has no key or loading fails, so signing must follow
        // generateKeyPairAndSaveToKeyStore.
        PrivateKey privateKey = loadPrivateKeyFromKeyStore();
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(privateKey);
        // getBytes() uses the platform default charset, UTF-8 on Android, so a verifier must be
        // given the same UTF-8 bytes.
        signature.update(data.getBytes());
        return signature.sign();
    }


    public String signDataToBase64String(String data) throws NoSuchAlgorithmException, SignatureException, InvalidKeyException {
        // A 2048-bit key gives a 256-byte signature, which is 344 Base64 characters ending in two
        // '=' padding characters.
        return Base64.encodeToString(signData(data), Base64.NO_WRAP);
    }

    // 验证签名
    public void verifyData(byte[] data, byte[] signatureData) throws NoSuchAlgorithmException, SignatureException, InvalidKeyException {
        // The public key comes from the certificate the store keeps with the alias. A signature
        // that does not match throws, as a malformed one does.
        PublicKey publicKey = loadPublicKeyFromKeyStore();
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(publicKey);
        signature.update(data);
        if (!signature.verify(signatureData)) {
            throw new SignatureException("Signature does not match the data");
        }
    }

    public PrivateKey loadPrivateKeyFromKeyStore() {
        PrivateKey privateKey = null;
        try {
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
            keyStore.load(null);
            // AndroidKeyStore keys carry no password, hence the null. getKey returns null for an
            // unknown alias, and the cast throws ClassCastException if the alias holds a secret
            // key.
            privateKey = (PrivateKey) keyStore.getKey(config.getKeyAlias(), null);
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException
                | UnrecoverableKeyException e) {
            // Failures are only printed, and the caller sees a null key.
            e.printStackTrace();
        }
        return privateKey;
    }

    private PublicKey loadPublicKeyFromKeyStore() {
        PublicKey publicKey = null;
        try {
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
            keyStore.load(null);
            // Null when the alias has no entry or loading fails.
            Certificate certificate = keyStore.getCertificate(config.getKeyAlias());
            if (certificate != null) {
                publicKey = certificate.getPublicKey();
            }
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
            e.printStackTrace();
        }
        return publicKey;
    }
}
