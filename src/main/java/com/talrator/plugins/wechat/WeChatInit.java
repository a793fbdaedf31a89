/*
 * Holds the process-wide WeChat API handle in a static field. The initializer hook declares a
 * dependency on the foreground activity holder and returns itself with no other work. The static
 * initialize call reads the app id, creates and registers the API, and hands it to the callback.
 * Other classes read the handle through getWXApi, which returns null until initialize or setWXApi
 * has run.
 */
package com.talrator.plugins.wechat;

import android.content.Context;

import androidx.annotation.NonNull;

import com.talrator.mysdk.core.app.ForegroundActivityHolderInitializer;
import com.talrator.mysdk.core.plugin.Initializer;
import com.talrator.mysdk.core.util.Callback;
import com.talrator.mysdk.core.util.ErrorResponse;
import com.talrator.mysdk.core.util.MetaDataReader;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Initialization of the WeChat plugin. Required to have WeChat plugin working.
 */
public class WeChatInit implements Initializer<WeChatInit> {

    private static IWXAPI wxApi;

    @Override
    @NonNull
    public List<Class<? extends Initializer<?>>> dependencies() {
        List<Class<? extends Initializer<?>>> dependencies = new ArrayList<>();
        dependencies.add(ForegroundActivityHolderInitializer.class);
        return dependencies;
    }

    @NonNull
    @Override
    public WeChatInit create(@NonNull Context context) {
        return this;
    }

    public static boolean isInitialized() {
        return wxApi != null;
    }

    public static void initialize(Context context, Callback<IWXAPI, ErrorResponse> callback) {
        String appId = MetaDataReader.getString(context, "wechat_app_id");
        wxApi = WXAPIFactory.createWXAPI(context, appId, false);
        // Register API to WX app
        wxApi.registerApp(appId);
        // The callback receives the API synchronously, and no error path is taken here.
        callback.onResponse(wxApi);
    }

    public static IWXAPI getWXApi() {
        return wxApi;
    }

    public static void setWXApi(IWXAPI wxApi) {
        WeChatInit.wxApi = wxApi;
    }
}
