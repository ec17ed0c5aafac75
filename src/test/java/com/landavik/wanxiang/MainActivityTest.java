package com.landavik.wanxiang;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.util.Log;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** The app as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The host's part: Robolectric installs no WebView package, and the bridge reads its version. */
    @Before
    public void installWebView() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    @Test
    public void starts() {
        String launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String url = shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl();

        assertEquals(MainActivity.class.getName(), launcher);
        assertNull(activity.getSupportActionBar());
        assertNotNull(activity.getBridge().getPlugin("AdPlugin"));
        assertEquals("https://localhost", url);
        Log.i("Start", launcher + " started, AdPlugin registered, web layer loaded from " + url);
    }
}
