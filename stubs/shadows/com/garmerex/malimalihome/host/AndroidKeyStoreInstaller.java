package com.garmerex.malimalihome.host;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.security.Security;

/**
 * Installs the AndroidKeyStore stand-in for every Robolectric run (the start and the tests), as a
 * phone has the provider from boot. Listed in META-INF/services; each run gets an empty store.
 */
public class AndroidKeyStoreInstaller implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        Security.removeProvider(AndroidKeyStoreStandIn.NAME);
        AndroidKeyStoreStandIn.emptyStore();
        Security.addProvider(new AndroidKeyStoreStandIn());
    }
}
