/*
 * Robolectric tests that start MainActivity and check what it does on launch: which class the
 * launcher resolves to, the hidden system bars, clearing WebView data when the stored version code
 * differs, and AdPlugin's answers. The version tests write the "_app_version" preference and leave
 * data files before building the activity, because they expect the check to happen during setup.
 * The plugin tests go through the call helper. It posts a JSON message to the bridge's JavaScript
 * interface, then runs the main looper until the bridge's evaluated JavaScript carries the same
 * callback id.
 */
package com.landavik.wanxiang;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowInsetsController;
import android.webkit.WebView;
import com.getcapacitor.MessageHandler;
import java.io.File;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** The app as Android starts it, and AdPlugin as the web layer calls it through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The tests mask the decor's flags with this value before comparing, so other flags the
     * activity sets don't affect the check.
     */
    private static final int FULL_SCREEN = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each call increments this before sending, so every message in a test has its own id. JUnit
     * makes a new instance per test, so the first id is "1".
     */
    private int callbackId;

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
        // This resolves the class through the launch intent, which must therefore name
        // MainActivity.
        String launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String url = shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl();

        assertEquals(MainActivity.class.getName(), launcher);
        assertNull(activity.getSupportActionBar());
        assertNotNull(activity.getBridge().getPlugin("AdPlugin"));
        assertEquals("https://localhost", url);
        Log.i("Start", launcher + " started, AdPlugin registered, web layer loaded from " + url);
    }

    @Test
    public void hidesBarsOnCreateResumeAndRegainedFocusOnly() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View decor = controller.get().getWindow().getDecorView();
        assertEquals(FULL_SCREEN, decor.getSystemUiVisibility() & FULL_SCREEN);
        int behavior = controller.get().getWindow().getInsetsController().getSystemBarsBehavior();
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, behavior);

        // Clearing the flags first shows that resume hides the bars again, rather than the flags
        // left over from create.
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        controller.pause().resume();
        assertEquals(FULL_SCREEN, decor.getSystemUiVisibility() & FULL_SCREEN);

        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        controller.get().onWindowFocusChanged(false);
        // This is an exact comparison, so losing focus must leave the flags untouched.
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, decor.getSystemUiVisibility());
        controller.get().onWindowFocusChanged(true);
        assertEquals(FULL_SCREEN, decor.getSystemUiVisibility() & FULL_SCREEN);
    }

    @Test
    public void clearsWebViewDataWhenStoredVersionDiffers() throws Exception {
        // A stored 5 differs from the code 1 that the activity writes back.
        File[] data = storeVersionAndData(5);
        Robolectric.buildActivity(MainActivity.class).setup();

        for (File file : data) assertFalse(file.exists());
        // An empty list means web.db was deleted together with the files.
        assertEquals(0, app.databaseList().length);
        assertEquals(1, versions().getInt("version_code", -1));
    }

    @Test
    public void keepsDataWhenNoVersionStoredOrTheSame() throws Exception {
        // This checks 0 (taken as no version stored) and 1 (the same as the build) one after the
        // other. createNewFile leaves any existing file in place.
        for (int stored : new int[] {0, 1}) {
            File[] data = storeVersionAndData(stored);
            Robolectric.buildActivity(MainActivity.class).setup();

            for (File file : data) assertTrue(file.exists());
            assertEquals(1, versions().getInt("version_code", -1));
        }
    }

    @Test
    public void initializeAnswersSuccessWithPangleByDefault() throws Exception {
        JSONObject answer = call(start(), "initialize", "{}");

        assertTrue(answer.getBoolean("success"));
        assertEquals("pangle", answer.getString("provider"));
    }

    @Test
    public void showRewardAdAnswersErrorBeforeInitializeAndRewardAfter() throws Exception {
        WebView webView = start();
        // Before initialize, the answer's data has an error field instead of rewarded.
        assertTrue(call(webView, "showRewardAd", "{\"adUnitId\":\"1\"}").has("error"));

        call(webView, "initialize", "{\"provider\":\"ylh\",\"appId\":\"1\"}");
        assertTrue(call(webView, "showRewardAd", "{\"adUnitId\":\"1\"}").getBoolean("rewarded"));
    }

    @Test
    public void adIsAvailableOnlyAfterInitialize() throws Exception {
        WebView webView = start();
        assertFalse(call(webView, "isAdAvailable", "{}").getBoolean("available"));

        // Any provider name makes an ad available, not only the named ones.
        call(webView, "initialize", "{\"provider\":\"other\"}");
        assertTrue(call(webView, "isAdAvailable", "{}").getBoolean("available"));
    }

    private SharedPreferences versions() {
        return app.getSharedPreferences("_app_version", Context.MODE_PRIVATE);
    }

    /** Stores the version and leaves a WebView file, a database and a cache file for the app to find. */
    private File[] storeVersionAndData(int version) throws Exception {
        versions().edit().putInt("version_code", version).commit();
        app.openOrCreateDatabase("web.db", Context.MODE_PRIVATE, null).close();
        File[] data = {new File(app.getDir("webview", Context.MODE_PRIVATE), "Local Storage"), new File(app.getCacheDir(), "page"), app.getDatabasePath("web.db")};
        data[0].createNewFile();
        data[1].createNewFile();
        return data;
    }

    private WebView start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get().getBridge().getWebView();
    }

    /** Posts a call as the web layer does and returns the data of the answer that the bridge sends back. */
    private JSONObject call(WebView webView, String method, String options) throws Exception {
        // The first call, for example, yields "callbackId":"1". The poll below matches on this
        // exact text.
        String id = "\"callbackId\":\"" + ++callbackId + "\"";
        MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        bridge.postMessage("{" + id + ",\"pluginId\":\"AdPlugin\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        String js = "";
        // The loop makes at most 500 rounds of 10 ms, about 5 s. Idling the main looper runs the
        // work the bridge posted, which lets its answer reach evaluated JavaScript.
        for (int i = 0; i < 500 && !js.contains(id); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            js = String.valueOf(shadowOf(webView).getLastEvaluatedJavascript());
        }
        // The answer is taken to be a function call with one JSON argument. The text between the
        // first '(' and the last ')' is parsed, and its data object is returned. If no answer
        // arrived, js is "null" and substring throws, which fails the test.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'))).getJSONObject("data");
    }
}
