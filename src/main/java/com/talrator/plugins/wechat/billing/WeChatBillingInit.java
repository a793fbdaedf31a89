/*
 * Plugin initializer that registers a new WeChatBiller with BillerManager when created. It lists
 * WeChatInit, which provides the shared WeChat API the biller uses, as its only dependency.
 */
package com.talrator.plugins.wechat.billing;

import android.content.Context;

import androidx.annotation.NonNull;

import com.talrator.mysdk.core.billing.BillerManager;
import com.talrator.mysdk.core.plugin.Initializer;
import com.talrator.plugins.wechat.WeChatInit;

import java.util.ArrayList;
import java.util.List;

public class WeChatBillingInit implements Initializer<WeChatBillingInit> {

    @Override
    @NonNull
    public WeChatBillingInit create(final @NonNull Context context) {
        // The biller casts this context to Application.
        BillerManager.INSTANCE.registerBiller(new WeChatBiller(context), context);
        return this;
    }

    @NonNull
    @Override
    public List<Class<? extends Initializer<?>>> dependencies() {
        List<Class<? extends Initializer<?>>> dependencies = new ArrayList<>();
        dependencies.add(WeChatInit.class);
        return dependencies;
    }
}
