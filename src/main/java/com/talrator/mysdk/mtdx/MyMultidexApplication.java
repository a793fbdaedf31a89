/*
 * Runs the multidex base setup first, then starts the SDK's AppStartup with the application
 * context.
 */
package com.talrator.mysdk.mtdx;

import androidx.multidex.MultiDexApplication;

import com.talrator.mysdk.core.plugin.AppStartup;

public class MyMultidexApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        AppStartup.INSTANCE.init(getApplicationContext());
    }

}
