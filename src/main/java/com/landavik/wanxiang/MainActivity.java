/*
 * Hosts the Capacitor bridge. It registers AdPlugin and applies the no-action-bar theme before
 * super.onCreate builds the bridge and window. It then compares the stored version code with the
 * installed one and, on a change, deletes WebView storage, every database and the cache before
 * saving the new code. Immersive full-screen mode is reapplied on create, on resume and whenever
 * the window regains focus.
 */
package com.landavik.wanxiang;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

import java.io.File;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 注册广告插件
        registerPlugin(AdPlugin.class);
        // 设置无 ActionBar 主题
        setTheme(R.style.AppTheme_NoActionBar);
        // Plugin registration and setTheme come first because the bridge and the window are set up
        // inside this call.
        super.onCreate(savedInstanceState);
        // 版本升级时清理旧WebView数据（localStorage/IndexedDB/Cache）
        clearWebViewDataOnUpdate();
        // 启用全屏模式
        applyFullScreen();
    }

    @Override
    public void onResume() {
        super.onResume();
        applyFullScreen();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus, for example to a dialog, leaves the bars as they are.
        if (hasFocus) {
            applyFullScreen();
        }
    }

    private void applyFullScreen() {
        // Content draws behind the bar areas, and both bars are hidden. A swipe shows them only
        // briefly. The setSystemUiVisibility flags below repeat the request through the older API.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat controller =
            new WindowInsetsControllerCompat(
                getWindow(), getWindow().getDecorView());
        controller.hide(WindowInsetsCompat.Type.statusBars());
        controller.hide(WindowInsetsCompat.Type.navigationBars());
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        // 同时设置旧版 immersive 标志
        getWindow().getDecorView().setSystemUiVisibility(
            android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | android.view.View.SYSTEM_UI_FLAG_IMMERSIVE
            | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
        );
    }

    /**
     * 检测版本是否变化，如有变化则清理 WebView 旧数据
     *
     * 清理范围:
     * - app_webview/ (WebView 数据目录)
     * - 全部数据库
     * - 缓存目录
     */
    private void clearWebViewDataOnUpdate() {
        try {
            SharedPreferences prefs = getSharedPreferences("_app_version", MODE_PRIVATE);
            // A missing key reads as 0, which is treated as a first run. For example, saved 0 and
            // current 12 only stores 12, while saved 11 and current 12 clears the data first.
            int savedVersionCode = prefs.getInt("version_code", 0);
            int currentVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;

            // Any difference triggers cleanup, including a downgrade.
            if (savedVersionCode != currentVersionCode && savedVersionCode > 0) {
                // 版本变化：清理 WebView 数据
                File dataDir = new File(getApplicationInfo().dataDir);
                // WebView 数据目录
                File webviewDir = new File(dataDir, "app_webview");
                if (webviewDir.exists()) {
                    deleteRecursive(webviewDir);
                }
                // 数据库
                for (String dbName : databaseList()) {
                    // Drops every database the app owns, not only those used by the WebView.
                    deleteDatabase(dbName);
                }
                // 缓存目录
                File cacheDir = getCacheDir();
                if (cacheDir.exists()) {
                    // Also removes the cache directory itself once its contents are gone.
                    deleteRecursive(cacheDir);
                }
                Log.i("MainActivity",
                    "Cleared old app data for update v" + currentVersionCode);
            }

            // 保存当前版本号
            prefs.edit().putInt("version_code", currentVersionCode).apply();
        } catch (Exception e) {
            // An exception before the save leaves the old version code stored, so cleanup is tried
            // again on the next launch.
            Log.e("MainActivity", "Failed to clear WebView data", e);
        }
    }

    /** 递归删除目录 */
    private static void deleteRecursive(File fileOrDir) {
        // Children are deleted first because File.delete fails on a non-empty directory. If
        // listFiles returns null on an I/O error, only the directory delete is attempted. Delete
        // results are ignored.
        if (fileOrDir.isDirectory()) {
            File[] children = fileOrDir.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        fileOrDir.delete();
    }
}
