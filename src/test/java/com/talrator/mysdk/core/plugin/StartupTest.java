/*
 * Tests AppStartup's plugin initialization and some of the startup services around it: settings,
 * the event bus and server time. AppStartup.INSTANCE is a singleton whose initialized list is
 * shared by these tests. Tests that add entries to it remove them again, and tests that clear it
 * or compare against it take a copy first. Plugins are declared in package meta-data as class-name
 * keys with the value AppStartup.PLUGIN_TYPE_INIT. The nested initializers A and B depend on each
 * other to exercise cycle handling, and each create call is recorded in the static created list.
 */
package com.talrator.mysdk.core.plugin;

import static com.talrator.mysdk.SdkTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.talrator.mysdk.core.MySDKInitializer;
import com.talrator.mysdk.core.R;
import com.talrator.mysdk.core.settings.Config;
import com.talrator.mysdk.core.settings.ServerTime;
import com.talrator.mysdk.core.settings.Settings;
import com.talrator.mysdk.core.settings.SettingsInitializer;
import com.talrator.mysdk.core.util.eventbus.EventBus;
import com.talrator.mysdk.core.util.eventbus.Subscribe;
import com.talrator.mysdk.multi_login.MultiLoginInit;
import com.talrator.plugins.wechat.billing.WeChatBillingInit;
import com.talrator.plugins.wechat.login.WeChatLoginInit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    /**
     * Simple class names of initializers whose create ran, in call order; it is static so any
     * instance AppStartup creates can record into it.
     */
    static final List<String> created = new ArrayList<>();

    /**
     * Records the runtime class name, so a B instance adds "B" even though create is inherited
     * from A.
     */
    public static class A implements Initializer<Object> {
        @Override
        public Object create(Context context) {
            created.add(getClass().getSimpleName());
            return this;
        }

        @Override
        public List<Class<? extends Initializer<?>>> dependencies() {
            return Collections.<Class<? extends Initializer<?>>>singletonList(B.class);
        }
    }

    /**
     * Points back to A, which closes the dependency cycle A to B to A that startup has to break.
     */
    public static class B extends A {
        @Override
        public List<Class<? extends Initializer<?>>> dependencies() {
            return Collections.<Class<? extends Initializer<?>>>singletonList(A.class);
        }
    }

    @Test
    public void applicationFromManifestRunsPluginsDependenciesFirst() throws Exception {
        // Every dependency of an initialized plugin must appear earlier in the list; each plugin
        // is instantiated through its no-arg constructor only to read dependencies().
        List<Class<? extends Initializer<?>>> initialized = AppStartup.INSTANCE.getInitialized();
        assertTrue(initialized.containsAll(Arrays.asList(MultiLoginInit.class, MySDKInitializer.class, WeChatBillingInit.class)));
        for (Class<? extends Initializer<?>> plugin : initialized) {
            for (Class<? extends Initializer<?>> dep : plugin.getDeclaredConstructor().newInstance().dependencies()) {
                int at = initialized.indexOf(dep);
                assertTrue(dep + " before " + plugin, at >= 0 && at < initialized.indexOf(plugin));
            }
        }
        // WeChatLoginInit is in skipList and must not appear among the initialized plugins.
        assertTrue(AppStartup.INSTANCE.skipList.contains(WeChatLoginInit.class.getName()));
        assertFalse(initialized.contains(WeChatLoginInit.class));
    }

    /** An installed app of that name and meta-data, seen through a context of that package. */
    private static Context installed(final String packageName, Bundle metaData) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.metaData = metaData;
        // Registering the package lets the package manager return this meta-data, and null
        // meta-data is passed through as given.
        shadowOf(app().getPackageManager()).installPackage(info);
        // The wrapper reports the given package name, so startup reads that package's meta-data
        // instead of the test app's.
        return new ContextWrapper(app()) {
            @Override
            public String getPackageName() {
                return packageName;
            }
        };
    }

    @Test
    public void startupBreaksCyclesSkipsClaimedPluginsAndRunsEachOnce() {
        Bundle metaData = new Bundle();
        // Only A is declared; resolving A reaches B first, and B's dependency on A closes the
        // cycle, so the expected order is B then A.
        metaData.putString(A.class.getName(), AppStartup.PLUGIN_TYPE_INIT);
        metaData.putString(WeChatLoginInit.class.getName(), AppStartup.PLUGIN_TYPE_INIT);
        Context context = installed("test.plugins", metaData);
        AppStartup.INSTANCE.init(context);
        // A second init on the same context must create nothing more, so created stays ["B", "A"].
        AppStartup.INSTANCE.init(context);
        assertEquals(Arrays.asList("B", "A"), created);
        assertFalse(AppStartup.INSTANCE.getInitialized().contains(WeChatLoginInit.class));
        // Removes A and B so the shared list is left as the other tests expect it.
        AppStartup.INSTANCE.initialized.removeAll(Arrays.asList(A.class, B.class));
    }

    @Test
    public void anAppWithoutMetaDataStartsNoPlugin() {
        List<Class<? extends Initializer<?>>> before = new ArrayList<>(AppStartup.INSTANCE.initialized);
        // With no meta-data at all, init must leave the initialized list unchanged.
        AppStartup.INSTANCE.init(installed("test.bare", null));
        assertEquals(before, AppStartup.INSTANCE.initialized);
    }

    @Test
    public void nothingStartsInCrashProcess() {
        List<Class<? extends Initializer<?>>> before = new ArrayList<>(AppStartup.INSTANCE.initialized);
        // Clearing first makes the emptiness check meaningful; the saved copy is put back at the
        // end.
        AppStartup.INSTANCE.initialized.clear();
        // A process name ending in ":CrashProcess" must make init start nothing.
        ShadowApplication.setProcessName(app().getPackageName() + ":CrashProcess");
        AppStartup.INSTANCE.init(app());
        assertTrue(AppStartup.INSTANCE.initialized.isEmpty());
        AppStartup.INSTANCE.initialized.addAll(before);
    }

    @Test
    public void settingsTakeManifestValuesAndKeepFirstRunIds() {
        // The initializer copies manifest values into SharedPreferences and generates an
        // installation id and a local player id, which must be non-empty and differ from each
        // other.
        new SettingsInitializer().create(app());
        SharedPreferences prefs = Settings.INSTANCE.getPrefs();
        assertEquals(app().getString(R.string.meta_app_id), prefs.getString(Config.APP_ID.key(), null));
        assertTrue(prefs.getBoolean(Config.CUSTOMER_SUPPORT_ALLOWED.key(), false));
        assertEquals(1, prefs.getInt(Config.GAME_VERSION_CODE.key(), 0));
        String installationId = prefs.getString(Config.INSTALLATION_ID.key(), "");
        String playerId = prefs.getString(Config.LOCAL_PLAYER_ID.key(), "");
        assertFalse(installationId.isEmpty() || playerId.isEmpty() || installationId.equals(playerId));
        // A second run must keep both ids from the first run rather than generate new ones.
        new SettingsInitializer().create(app());
        assertEquals(installationId, Settings.INSTANCE.getPrefs().getString(Config.INSTALLATION_ID.key(), ""));
        assertEquals(playerId, Settings.INSTANCE.getPrefs().getString(Config.LOCAL_PLAYER_ID.key(), ""));
    }

    @Test
    public void eventBusMatchesSubtypesAndDeliversLatestStickyOnRegister() {
        final List<Object> got = new ArrayList<>();
        // Delivery matches parameter supertypes, so a String reaches onText(CharSequence), while a
        // Long is not delivered to onNumber(Integer).
        Object subscriber = new Object() {
            @Subscribe
            public void onText(CharSequence text) {
                got.add(text);
            }

            @Subscribe
            public void onNumber(Integer number) {
                got.add(number);
            }
        };
        EventBus bus = new EventBus();
        // A later sticky post replaces the earlier one, so registering delivers only "sticky".
        bus.postSticky("old");
        bus.postSticky("sticky");
        bus.register(subscriber);
        // Registering the same subscriber twice must not duplicate delivery, so "text" arrives
        // once.
        bus.register(subscriber);
        bus.post("text");
        bus.post(2L);
        bus.unregister(subscriber);
        // After unregister, 3 would match onNumber but is not delivered.
        bus.post(3);
        assertEquals(Arrays.<Object>asList("sticky", "text"), got);
    }

    @Test
    public void serverTimeAdvancesWithElapsedTime() {
        // Server time is the given UTC plus the clock time elapsed since then: 1,000,000 plus 5 s
        // (5,000 ms) gives 1,005,000.
        ServerTime.initialize(1_000_000L);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        assertTrue(ServerTime.isInitialized());
        assertEquals(1_005_000L, ServerTime.getUTC());
    }
}
