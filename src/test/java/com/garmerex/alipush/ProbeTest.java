package com.garmerex.alipush;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
    @Test
    public void probe() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        ProviderInfo pi = c.getPackageManager().getProviderInfo(new ComponentName(c, androidx.startup.InitializationProvider.class), PackageManager.GET_META_DATA);
        System.out.println("PROBE pi=" + pi + " meta=" + pi.metaData + " keys=" + (pi.metaData == null ? null : pi.metaData.keySet()));
        for (String k : pi.metaData.keySet()) System.out.println("PROBE " + k + "=" + pi.metaData.get(k));
        System.out.println("PROBE str=" + c.getString(c.getResources().getIdentifier("androidx_startup", "string", c.getPackageName())));
    }
}
