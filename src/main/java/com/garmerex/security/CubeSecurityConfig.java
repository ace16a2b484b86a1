/*
 * Holds the key alias and RSA key size that CubeSecurityManager uses to create and look up its key
 * pair.
 */
package com.garmerex.security;

public class CubeSecurityConfig {

    String keyAlias;
    Integer keySize;


    public CubeSecurityConfig(String keyAlias, Integer keySize) {
        this.keyAlias = keyAlias;
        this.keySize = keySize;
    }

    public Integer getKeySize() {
        return keySize;
    }

    public String getKeyAlias() {
        return keyAlias;
    }
}
