package com.talrator.mysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.talrator.backend.BackendStandIn;
import com.talrator.mysdk.api.login.LoginState;
import com.talrator.mysdk.api.security.Verification;
import com.talrator.mysdk.core.app.CustomOptionDialog;
import com.talrator.mysdk.core.login.LoginManager;
import com.talrator.mysdk.core.settings.Config;
import com.talrator.mysdk.core.settings.SessionInitManager;
import com.talrator.mysdk.core.settings.Settings;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.quavavex.diggy.cn.mg.GameMainActivity;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's and the game's part around the SDK in tests: the backend stand-in on this machine,
 * the MQTT service binding Robolectric does not make by itself, the game's main activity, and waiting
 * for work done on other threads.
 */
public final class SdkTestSupport {

    private SdkTestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the backend stand-in and points the SDK's init-service setting at it. */
    public static BackendStandIn startBackend() throws Exception {
        BackendStandIn backend = new BackendStandIn();
        backend.start();
        Settings.INSTANCE.getPrefs().edit().putString(Config.INIT_SERVICE_URL.key(), backend.getInitServiceUrl()).commit();
        MqttService service = Robolectric.setupService(MqttService.class);
        IBinder binder = service.onBind(new Intent(app(), MqttService.class));
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), MqttService.class), binder);
        return backend;
    }

    public static ActivityController<GameMainActivity> startMainActivity() {
        ActivityController<GameMainActivity> controller = Robolectric.buildActivity(GameMainActivity.class).setup();
        idle();
        return controller;
    }

    /** Enters the main activity, accepts the privacy policy in its dialog and waits for the server session. */
    public static ActivityController<GameMainActivity> enterAndAccept() {
        ActivityController<GameMainActivity> controller = startMainActivity();
        CustomOptionDialog dialog = (CustomOptionDialog) ShadowDialog.getLatestDialog();
        dialog.positiveButton.performClick();
        waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return SessionInitManager.INSTANCE.getState() == SessionInitManager.State.INITIALIZED;
            }
        });
        return controller;
    }

    public static List<LoginState> loginStates() {
        List<LoginState> states = new ArrayList<>();
        LoginManager.INSTANCE.registerLoginStateListener(states::add);
        return states;
    }

    public static boolean verified(BackendStandIn backend, Verification v) {
        return backend.verify(v.getKid(), v.getPayload(), v.getSignature());
    }

    public static void installWeChat() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.metaData = new Bundle();
        // The WeChat SDK sends a PayReq to the activity the WeChat app names here.
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.plugin.base.stub.WXPayEntryActivity");
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** Plays the WeChat app's reply: the SDK's own channel sends resp to the entry activity, which Android starts. */
    public static <T extends Activity> T weChatReplies(BaseResp resp, Class<T> entry) {
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app().getPackageName();
        args.targetClassName = entry.getName();
        args.content = "weixin://sendresp";
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.send(app(), args);
        return nextStartedActivity(entry);
    }

    public static Dialog latestDialog() {
        idle();
        return ShadowDialog.getLatestDialog();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper's tasks due in the next millis of (simulated) time. */
    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("condition not met in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The bytes behind a URI the SDK handed to another app, which must be the app's content:// URI. */
    public static byte[] sharedBytes(Uri uri) throws IOException {
        assertEquals("content", uri.getScheme());
        try (InputStream in = app().getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    /**
     * Runs action and returns the status it passed to System.exit, or -1; a SecurityManager stops the exit so
     * that the JVM lives on.
     */
    @SuppressWarnings("removal")
    public static int exitStatusOf(Runnable action) {
        final int[] status = {-1};
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit");
            }
        });
        try {
            action.run();
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(null);
        }
        return status[0];
    }

    public static <T extends Activity> T nextStartedActivity(Class<T> type) {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
