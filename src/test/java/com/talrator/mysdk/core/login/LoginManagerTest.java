/*
 * Tests LoginManager with FakeSystem, a LoginSystem whose answers each test sets, and with
 * DefaultLoginSystem. It covers the states listeners receive, failures that leave the login info
 * untouched, and anti-addiction limits derived from the age given at login. login sets the system,
 * starts the login and drains the main looper, so results, listeners and dialogs have all run
 * before the assertions. Methods run in name order, with a_ first; it starts the main activity and
 * shows the blocking dialog for a minor with no playtime left.
 */
package com.talrator.mysdk.core.login;

import static com.talrator.mysdk.api.login.LoginState.LOGGED_IN;
import static com.talrator.mysdk.api.login.LoginState.LOGGED_OUT;
import static com.talrator.mysdk.api.login.LoginState.LOGIN_CANCELED;
import static com.talrator.mysdk.api.login.LoginState.LOGIN_FAILED;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.talrator.mysdk.SdkTestSupport;
import com.talrator.mysdk.api.AntiAddiction;
import com.talrator.mysdk.api.Features;
import com.talrator.mysdk.api.login.LoginInfo;
import com.talrator.mysdk.api.login.LoginState;
import com.talrator.mysdk.api.login.LoginStateListener;
import com.talrator.mysdk.core.R;
import com.talrator.mysdk.core.antiaddiction.AntiAddictionManager;
import com.talrator.mysdk.core.app.CustomMsgDialog;
import com.talrator.mysdk.core.settings.Config;
import com.talrator.mysdk.core.settings.Settings;
import com.talrator.mysdk.core.util.Callback;
import com.talrator.mysdk.core.util.ErrorResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginManagerTest {

    /** A login system the way a game's own would answer LoginManager. */
    static class FakeSystem implements LoginSystem {
        /**
         * Returned by both doLogin and getLoginData.
         */
        LoginData data;
        /**
         * When set, doLogin fails with this error instead of answering with data.
         */
        ErrorResponse error;
        boolean verify;
        /**
         * Age -1 unless a test replaces it; returned by parseVendorParams.
         */
        UserData userData = new UserData(-1);
        boolean badParams;

        FakeSystem(LoginData data) {
            this.data = data;
        }

        @Override
        public void doLogin(Callback<LoginData, ErrorResponse> callback) {
            // Answers synchronously inside doLogin.
            if (error != null) {
                callback.onFailure(error);
            } else {
                callback.onResponse(data);
            }
        }

        @Override
        public boolean needToVerifyLogin() {
            return verify;
        }

        @Override
        public UserData parseVendorParams(JSONObject vendorParams) throws JSONException {
            if (badParams) {
                throw new JSONException("bad vendor params");
            }
            return userData;
        }

        @Override
        public LoginData getLoginData() {
            return data;
        }

        @Override
        public void doLogout(LogoutCallback callback) {
            // Reports logout with 0 at once.
            callback.onResponse(0);
        }

        @Override
        public boolean reloginIfTokenExpired(ErrorResponse errorResponse) {
            return false;
        }

        @Override
        public void registerBackgroundLoginStateChangeListener(LoginStateListener listener) {
        }

        @Override
        public void unregisterBackgroundLoginStateChangeListener(LoginStateListener listener) {
        }
    }

    static void login(LoginSystem system) {
        LoginManager.INSTANCE.setLoginSystem(system);
        LoginManager.INSTANCE.doLogin();
        // Drains pending main-looper work, so the login's callbacks and UI have finished when this
        // returns.
        SdkTestSupport.idle();
    }

    private static void loginPlayer(String playerId, UserData userData) {
        login(new FakeSystem(new LoginData.Builder().withPlayerId(playerId).withUserData(userData).build()));
    }

    @Test
    public void a_minorOutOfPlayTimeGetsTheBlockingDialogAtLogin() {
        SdkTestSupport.startMainActivity();
        List<LoginState> states = SdkTestSupport.loginStates();
        loginPlayer("minor", new UserData(12));
        // One LOGGED_IN and nothing else for the first login.
        assertEquals(asList(LOGGED_IN), states);
        // A minor with no play recorded today has about an hour (3600 s) left, within a 5 s
        // margin.
        assertEquals(3600, AntiAddiction.getRemainingPlaytime(), 5);

        Features.GameEvents.onStoreEntered();
        SdkTestSupport.idle();
        // The toast states the limits of this age band: 5000 fen (50.00 yuan) per payment and
        // 20000 fen (200.00 yuan) per month.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("50.00 yuan per payment, 200.00 yuan left"));

        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        // Writes a full hour for today into the anti-addiction preferences, under the key
        // played_ms_<player>_<yyyyMMdd>, so the remaining playtime becomes 0.
        SdkTestSupport.app().getSharedPreferences("mysdk_antiaddiction", 0).edit()
                .putLong("played_ms_minor_" + today, 3600 * 1000L).commit();
        assertEquals(0, AntiAddiction.getRemainingPlaytime());
        loginPlayer("minor", new UserData(12));
        // Still a single LOGGED_IN, so logging in again adds no state; instead the blocking dialog
        // below appears.
        assertEquals(asList(LOGGED_IN), states);
        CustomMsgDialog dialog = (CustomMsgDialog) SdkTestSupport.latestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(SdkTestSupport.app().getString(R.string.my_aa_dialog_msg_underage_not_allowed_title),
                dialog.titleTextView.getText().toString());
    }

    @Test
    public void localLoginAndLogout() {
        List<LoginState> states = new ArrayList<>();
        // Kept in a variable so that exactly this instance can be unregistered later.
        LoginStateListener listener = states::add;
        LoginManager.INSTANCE.registerLoginStateListener(listener);
        login(new DefaultLoginSystem());
        LoginInfo info = LoginManager.INSTANCE.getLoginInfo();
        assertEquals(LOGGED_IN, info.getLoginState());
        // The local player id is stored in the settings preferences; it must be non-empty and be
        // the id that the login reports.
        String localId = Settings.INSTANCE.getPrefs().getString(Config.LOCAL_PLAYER_ID.key(), "");
        assertFalse(localId.isEmpty());
        assertEquals(localId, info.getPlayerID());
        assertNull(info.getVerification());
        assertTrue(LoginManager.INSTANCE.isInGameLoginSupported());

        LoginManager.INSTANCE.doLogout();
        assertEquals(LOGGED_OUT, LoginManager.INSTANCE.getLoginInfo().getLoginState());
        assertEquals(asList(LOGGED_IN, LOGGED_OUT), states);

        LoginManager.INSTANCE.unregisterLoginStateListener(listener);
        LoginManager.INSTANCE.doLogin();
        // With the listener removed, the new login adds nothing, and the list keeps its two
        // earlier entries.
        assertEquals(2, states.size());
    }

    @Test
    public void failuresReachListenersAndKeepTheLoginInfo() {
        List<LoginState> states = SdkTestSupport.loginStates();
        LoginInfo before = LoginManager.INSTANCE.getLoginInfo();
        // A player with an empty id and no user data gives LOGIN_FAILED.
        loginPlayer("", null);
        FakeSystem failing = new FakeSystem(null);
        // USER_CANCELLED maps to LOGIN_CANCELED, and AUTHENTICATION_FAILED below maps to
        // LOGIN_FAILED.
        failing.error = new ErrorResponse(LoginErrorCode.USER_CANCELLED.getErrCode(), "cancel");
        login(failing);
        failing.error = new ErrorResponse(LoginErrorCode.AUTHENTICATION_FAILED.getErrCode(), "failed");
        login(failing);
        // A login that needs verification and carries only a vendor name also ends in
        // LOGIN_FAILED.
        FakeSystem unverified = new FakeSystem(new LoginData.Builder().withVendorName("test").build());
        unverified.verify = true;
        login(unverified);
        assertEquals(asList(LOGIN_FAILED, LOGIN_CANCELED, LOGIN_FAILED, LOGIN_FAILED), states);
        // The same object as before, so none of the failed logins replaced the login info.
        assertSame(before, LoginManager.INSTANCE.getLoginInfo());
    }

    @Test
    public void limitsFollowAgeAndPurchases() {
        int max = Integer.MAX_VALUE;
        // age, single payment, monthly balance
        int[][] bands = {{7, 0, 0}, {8, 5000, 20000}, {15, 5000, 20000}, {16, 10000, 40000}, {18, max, max}};
        for (int[] band : bands) {
            loginPlayer("player-" + band[0], new UserData(band[0]));
            assertEquals(band[1], AntiAddictionManager.INSTANCE.getUserMaxSinglePaymentAmountInFens());
            assertEquals(band[2], AntiAddiction.getRemainingBalance());
            AntiAddictionManager.INSTANCE.registerPurchase(15000, "gems", "c1", "100 gems");
            // The balance drops by 15000 but not below 0, so age 7 stays at 0 and age 8 gets 20000
            // - 15000 = 5000. Unlimited balances stay at Integer.MAX_VALUE.
            assertEquals(band[2] == max ? max : Math.max(0, band[2] - 15000), AntiAddiction.getRemainingBalance());
        }
        // The last login was the 18-year-old, whose playtime is unlimited.
        assertEquals(Long.MAX_VALUE, AntiAddiction.getRemainingPlaytime());
        loginPlayer("player-8", new UserData(8));
        // Logging in as player-8 again shows 5000, so the earlier purchase is kept per player id.
        assertEquals(5000, AntiAddiction.getRemainingBalance());
        loginPlayer("player-unknown-age", null);
        // With no user data the age is unknown, and the balance is not limited.
        assertEquals(max, AntiAddiction.getRemainingBalance());
    }
}
