/*
 * Exposes three bridge methods to the web layer. initialize picks a provider and sets the shared
 * _initialized flag, which showRewardAd and isAdAvailable read before answering. Every path
 * resolves the call with a JSObject instead of rejecting it, so callers must inspect fields such
 * as success, error, rewarded or available. A reward request resolves with rewarded true as soon
 * as the plugin is initialized and an activity exists; no ad is loaded or shown.
 */
package com.landavik.wanxiang;

import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * 广告插件 — Android 原生层
 *
 * 前端调用方式: Capacitor.Plugins.AdPlugin.xxx()
 */
@CapacitorPlugin(name = "AdPlugin")
public class AdPlugin extends Plugin {

    private static final String TAG = "AdPlugin";
    private boolean _initialized = false;
    private PluginCall _pendingRewardCall = null;

    // ==================== 初始化广告 SDK ====================

    @PluginMethod
    public void initialize(PluginCall call) {
        // With no provider given, the pangle branch runs. An unrecognised provider skips both
        // helpers but still reaches the flag assignment below.
        String provider = call.getString("provider", "pangle");
        String appId = call.getString("appId", "");

        Log.d(TAG, "初始化广告SDK: provider=" + provider + ", appId=" + appId);

        try {
            if ("pangle".equals(provider)) {
                _initPangle(appId);
            } else if ("ylh".equals(provider)) {
                _initYlh(appId);
            }
            // Reached even when a helper returned early for an unconfigured appId, so the flag
            // means that initialize finished without an exception, not that an SDK is set up.
            _initialized = true;
            JSObject result = new JSObject();
            result.put("success", true);
            result.put("provider", provider);
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "广告SDK初始化失败", e);
            JSObject result = new JSObject();
            result.put("success", false);
            result.put("reason", e.getMessage());
            call.resolve(result);
        }
    }

    // ==================== 展示激励视频广告 ====================

    @PluginMethod
    public void showRewardAd(PluginCall call) {
        String adUnitId = call.getString("adUnitId", "");

        // Before initialize has succeeded, the caller gets an error field rather than a rejection.
        if (!_initialized) {
            JSObject result = new JSObject();
            result.put("error", "广告SDK未初始化");
            call.resolve(result);
            return;
        }

        Log.d(TAG, "展示激励视频: adUnitId=" + adUnitId);
        _pendingRewardCall = call;

        // ===== 占位: 模拟用户获得奖励 =====
        if (getActivity() == null) {
            JSObject result = new JSObject();
            result.put("error", "Activity 不可用");
            call.resolve(result);
            return;
        }

        Log.d(TAG, "广告SDK占位实现 — 模拟激励视频成功");
        JSObject result = new JSObject();
        result.put("rewarded", true);
        call.resolve(result);
        // Cleared only on this success path; the null-activity return above leaves the resolved
        // call stored.
        _pendingRewardCall = null;
    }

    // ==================== 检查广告是否可用 ====================

    @PluginMethod
    public void isAdAvailable(PluginCall call) {
        // Reports only the initialization flag, not whether an ad for any unit is loaded.
        JSObject result = new JSObject();
        result.put("available", _initialized);
        call.resolve(result);
    }

    // ==================== 内部初始化方法 ====================

    private void _initPangle(String appId) {
        // A null or empty appId, or one starting with YOUR_ such as YOUR_APP_ID, counts as
        // unconfigured: the method logs and returns, and initialize still reports success.
        if (appId == null || appId.isEmpty() || appId.startsWith("YOUR_")) {
            Log.w(TAG, "穿山甲 App ID 未配置，使用占位实现。请在 src/core/config/ad.js 中填入你的真实 App ID。");
            return;
        }

        // 占位实现，尚未接入真实 SDK
        getActivity();
    }

    private void _initYlh(String appId) {
        if (appId == null || appId.isEmpty() || appId.startsWith("YOUR_")) {
            Log.w(TAG, "优量汇 App ID 未配置，使用占位实现。");
            return;
        }

        // 占位实现，尚未接入真实 SDK
        getActivity();
    }
}
