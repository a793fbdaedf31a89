/*
 * Login plugin that installs a WeChatLoginSystem. create sets one on LoginManager directly, while
 * createLoginSystem stores a fresh one in the inherited loginSystem field. WeChatInit is listed as
 * its only dependency.
 */
package com.talrator.plugins.wechat.login;

import android.content.Context;

import androidx.annotation.NonNull;

import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.login.LoginManager;
import com.talrator.mysdk.core.plugin.Initializer;
import com.talrator.mysdk.core.plugin.LoginPlugin;
import com.talrator.plugins.wechat.WeChatInit;

import java.util.ArrayList;
import java.util.List;

public class WeChatLoginInit extends LoginPlugin<WeChatLoginInit>{

    private static final Logger logger = Logger.getLogger(WeChatLoginInit.class);

    @Override
    @NonNull
    public WeChatLoginInit create(final @NonNull Context context) {

        LoginManager.INSTANCE.setLoginSystem(new WeChatLoginSystem(context));

        return this;
    }

    @NonNull
    @Override
    public List<Class<? extends Initializer<?>>> dependencies() {
        List<Class<? extends Initializer<?>>> dependencies = new ArrayList<>();
        dependencies.add(WeChatInit.class);
        return dependencies;
    }

    @Override
    public void createLoginSystem(@NonNull Context context) {
        logger.i("MySDK_Login", "createLoginSystem()");
        // Each call builds a new WeChatLoginSystem, separate from the one create gives
        // LoginManager, and replaces any earlier value of the field.
        loginSystem = new WeChatLoginSystem(context);
    }
}
