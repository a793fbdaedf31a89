/*
 * Connects the Aurora login to the SDK. create installs a new AuroraLoginSystem in LoginManager,
 * createLoginSystem stores another one in the inherited loginSystem field, and AuroraInit is
 * declared as the only dependency.
 */
package com.talrator.plugins.aurora.login;

import android.content.Context;

import androidx.annotation.NonNull;

import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.login.LoginManager;
import com.talrator.mysdk.core.plugin.Initializer;
import com.talrator.mysdk.core.plugin.LoginPlugin;
import com.talrator.plugins.aurora.AuroraInit;

import java.util.ArrayList;
import java.util.List;

public class AuroraLoginInit extends LoginPlugin<AuroraLoginInit> {
    private final static Logger logger = Logger.getLogger(AuroraLoginInit.class);

    @Override
    @NonNull public AuroraLoginInit create(@NonNull Context context) {
        LoginManager.INSTANCE.setLoginSystem(new AuroraLoginSystem(context));
        return this;
    }

    @Override
    @NonNull public List<Class<? extends Initializer<?>>> dependencies() {
        List<Class<? extends Initializer<?>>> dependencies = new ArrayList<>();
        dependencies.add(AuroraInit.class);
        return dependencies;
    }

    @Override
    public void createLoginSystem(@NonNull Context context) {
        logger.i("MySDK_Login", "createLoginSystem()");
        // This is a fresh instance, separate from the one create passed to LoginManager.
        loginSystem = new AuroraLoginSystem(context);
    }

}
