package com.talrator.mysdk.core.plugin;

import static org.junit.Assert.assertTrue;

import com.talrator.mysdk.core.MySDKInitializer;
import com.talrator.mysdk.core.settings.SettingsInitializer;
import com.talrator.mysdk.multi_login.MultiLoginInit;
import com.talrator.plugins.wechat.WeChatInit;
import com.talrator.plugins.wechat.billing.WeChatBillingInit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void applicationFromManifestRunsPluginsDependenciesFirst() {
        List<Class<? extends Initializer<?>>> initialized = AppStartup.INSTANCE.getInitialized();
        assertTrue(initialized.contains(MultiLoginInit.class));
        assertTrue(initialized.contains(WeChatInit.class));
        assertTrue(initialized.contains(WeChatBillingInit.class));
        assertTrue(initialized.indexOf(SettingsInitializer.class) < initialized.indexOf(MySDKInitializer.class));
        System.out.println("initialized: " + initialized + " skip: " + AppStartup.INSTANCE.skipList);
    }
}
