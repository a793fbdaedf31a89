/*
 * Checks that AuroraLoginSystem reuses its one-tap token across logins and gets a new one only
 * after the backend has marked it expired. Three logins run in a row, and the token is expired
 * right after the second, so the first two tokens match and the third differs. For each login, the
 * player id must equal BackendStandIn.playerIdFor of the token, and the verification must check
 * out against the backend. A final call shows that an error whose detail holds no embedded object
 * is not treated as an expired token.
 */
package com.talrator.plugins.aurora.login;

import static com.talrator.mysdk.api.login.LoginState.LOGGED_IN;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.talrator.backend.BackendStandIn;
import com.talrator.mysdk.SdkTestSupport;
import com.talrator.mysdk.api.login.LoginInfo;
import com.talrator.mysdk.api.login.LoginState;
import com.talrator.mysdk.core.login.LoginManager;
import com.talrator.mysdk.core.util.ErrorResponse;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AuroraLoginTest {

    @Test
    public void oneTapTokenIsCachedAndLoggedInAgainWhenTheServerSaysItExpired() throws Exception {
        BackendStandIn backend = SdkTestSupport.startBackend();
        SdkTestSupport.enterAndAccept();
        AuroraLoginSystem aurora = new AuroraLoginSystem(SdkTestSupport.app());
        LoginManager.INSTANCE.setLoginSystem(aurora);
        List<LoginState> states = SdkTestSupport.loginStates();

        List<String> tokens = new ArrayList<>();
        for (int login = 1; login <= 3; login++) {
            LoginManager.INSTANCE.doLogin();
            // Copies the loop counter into an effectively final local so the lambda can use it.
            int count = login;
            SdkTestSupport.waitFor(() -> states.size() == count);
            String token = aurora.getLoginData().getAuthToken();
            tokens.add(token);
            LoginInfo info = LoginManager.INSTANCE.getLoginInfo();
            assertEquals(BackendStandIn.playerIdFor("aurora", token), info.getPlayerID());
            assertTrue(SdkTestSupport.verified(backend, info.getVerification()));
            // Expiring the cached token after the second login makes the third login obtain a
            // different token.
            if (login == 2) {
                backend.expireToken(token);
            }
        }
        assertEquals(asList(LOGGED_IN, LOGGED_IN, LOGGED_IN), states);
        assertEquals(tokens.get(0), tokens.get(1));
        assertNotEquals(tokens.get(1), tokens.get(2));

        // A server error whose text embeds no {...} object is no expired token.
        JSONObject detail = new JSONObject().put("code", 400).put("errors", "credential missing");
        String plain = new JSONObject().put("payload", new JSONObject().put("detail", detail.toString())).toString();
        assertFalse(aurora.reloginIfTokenExpired(new ErrorResponse(-1, plain)));
        backend.stop();
    }
}
