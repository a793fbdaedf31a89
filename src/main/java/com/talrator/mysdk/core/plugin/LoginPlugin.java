package com.talrator.mysdk.core.plugin;

import android.content.Context;

import androidx.annotation.NonNull;

import com.talrator.mysdk.core.login.LoginSystem;

/**
 * A login plugin. Started on its own, create() installs its login system with LoginManager; under
 * the multi-login, createLoginSystem() builds it into loginSystem for MultiLoginSystem to use.
 */
public abstract class LoginPlugin<T> implements Initializer<T> {

    protected LoginSystem loginSystem;

    public abstract void createLoginSystem(@NonNull Context context);

    /**
     * Null until createLoginSystem() has run.
     */
    public LoginSystem getLoginSystem() {
        return loginSystem;
    }
}
