/*
 * Only generating RSA pairs and reading them back match the phone's provider; each difference is
 * noted where it arises.
 */
package com.garmerex.malimalihome.host;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PublicKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the phone's "AndroidKeyStore" JCA provider, which Robolectric lacks: an RSA
 * KeyPairGenerator initialised with a KeyGenParameterSpec makes a pair of the spec's size and keeps
 * it under the spec's alias, and the "AndroidKeyStore" KeyStore hands back its private key and a
 * certificate holding its public key. Keys live in memory for the run; the private keys are plain
 * JCA keys, so the usual "SHA256withRSA" Signature signs with them.
 */
public class AndroidKeyStoreStandIn extends Provider {
    public static final String NAME = "AndroidKeyStore";

    private static final Map<String, KeyPair> ENTRIES = new ConcurrentHashMap<>();
    private static final Map<String, Date> CREATED = new ConcurrentHashMap<>();

    public AndroidKeyStoreStandIn() {
        super(NAME, "1.0", "host stand-in for the Android key store");
        // Only RSA pair generation is offered, while the phone's provider also generates EC pairs
        // and AES and HMAC keys.
        put("KeyPairGenerator.RSA", RsaGenerator.class.getName());
        put("KeyStore." + NAME, Store.class.getName());
    }

    /** Empties the store, as on a fresh phone. */
    public static void emptyStore() {
        ENTRIES.clear();
        CREATED.clear();
    }

    public static class RsaGenerator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new IllegalArgumentException("the key store needs a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("not a KeyGenParameterSpec: " + params);
            }
            // Only the spec's alias and key size are used later; its purposes, digests and
            // user-authentication demands are never enforced, while the phone's store enforces
            // them.
            this.spec = (KeyGenParameterSpec) params;
            this.random = random;
        }

        @Override
        public KeyPair generateKeyPair() {
            if (spec == null) {
                throw new IllegalStateException("not initialised");
            }
            try {
                int size = spec.getKeySize() > 0 ? spec.getKeySize() : 2048;
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                // The public exponent is always 65537, even when the spec carries its own
                // RSAKeyGenParameterSpec asking for another.
                generator.initialize(new RSAKeyGenParameterSpec(size, RSAKeyGenParameterSpec.F4),
                        random != null ? random : new SecureRandom());
                KeyPair pair = generator.generateKeyPair();
                // The stored private key is an ordinary key whose getEncoded gives its bytes,
                // whereas the phone's returns null.
                ENTRIES.put(spec.getKeystoreAlias(), pair);
                CREATED.put(spec.getKeystoreAlias(), new Date());
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyPair pair = ENTRIES.get(alias);
            return pair == null ? null : pair.getPrivate();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[]{certificate};
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyPair pair = ENTRIES.get(alias);
            // The phone's store returns an encoded X.509 certificate; this one throws from
            // getEncoded and verify, so callers can use only its public key.
            return pair == null ? null : new KeyCertificate(pair.getPublic());
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return CREATED.get(alias);
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            // as on the phone, a pair generated under the alias may be set again; it stays as it is
            KeyPair pair = ENTRIES.get(alias);
            if (pair == null || !pair.getPrivate().equals(key)) {
                throw new KeyStoreException("the stand-in keeps generated pairs only");
            }
        }

        @Override
        public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protection)
                throws KeyStoreException {
            // the phone's store takes a key entry with no protection parameter
            if (entry instanceof KeyStore.PrivateKeyEntry && protection == null) {
                KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry) entry;
                engineSetKeyEntry(alias, keyEntry.getPrivateKey(), null, keyEntry.getCertificateChain());
            } else {
                super.engineSetEntry(alias, entry, protection);
            }
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("the stand-in keeps generated pairs only");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("the stand-in keeps generated pairs only");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
            CREATED.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(ENTRIES.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, KeyPair> e : ENTRIES.entrySet()) {
                if (e.getValue().getPublic().equals(cert.getPublicKey())) {
                    return e.getKey();
                }
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the Android key store is not written to streams");
        }

        /**
         * The phone's store rejects a non-null stream or password with IllegalArgumentException;
         * here both are accepted and ignored.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // the store lives on the device; nothing to read
        }
    }

    /** The certificate the store keeps beside a pair: only its public key is used. */
    static class KeyCertificate extends Certificate {
        private final PublicKey publicKey;

        KeyCertificate(PublicKey publicKey) {
            super("X.509");
            this.publicKey = publicKey;
        }

        @Override
        public PublicKey getPublicKey() {
            return publicKey;
        }

        @Override
        public byte[] getEncoded() throws CertificateEncodingException {
            throw new CertificateEncodingException("the stand-in keeps no certificate encoding");
        }

        @Override
        public void verify(PublicKey key) {
            throw new UnsupportedOperationException("the stand-in keeps no certificate signature");
        }

        @Override
        public void verify(PublicKey key, String sigProvider) {
            verify(key);
        }

        @Override
        public String toString() {
            return "key store certificate for " + publicKey.getAlgorithm() + " key";
        }
    }
}
