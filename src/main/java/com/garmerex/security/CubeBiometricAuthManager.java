/*
 * An empty public class; it declares no fields or methods of its own.
 */
package com.garmerex.security;

public class CubeBiometricAuthManager {
}
