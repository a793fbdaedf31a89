/*
 * Drives verified vendor logins through LoginManager against a started backend and checks the
 * login states that result. A LoginManagerTest.FakeSystem supplies vendor data, and the states
 * list from SdkTestSupport grows by one entry per finished login, so each step waits for a given
 * total size before asserting. The test runs three phases in order: a successful verified login,
 * two failed logins (an empty code, then bad params), and a silent backend. In the silent phase
 * only a reply with a non-matching request id arrives, and the login must fail only once the clock
 * is advanced.
 */
package com.talrator.mysdk.core.login;

import static com.talrator.mysdk.api.login.LoginState.LOGGED_IN;
import static com.talrator.mysdk.api.login.LoginState.LOGIN_FAILED;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrator.backend.BackendStandIn;
import com.talrator.mysdk.SdkTestSupport;
import com.talrator.mysdk.api.AntiAddiction;
import com.talrator.mysdk.api.login.LoginState;
import com.talrator.mysdk.core.net.mqtt.MqttServiceManager;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class VerifiedLoginTest {

    /**
     * Builds login data for vendor "test" with payload {"code": code}; the expected player id for
     * it is BackendStandIn.playerIdFor("test", code).
     */
    private static LoginData vendorData(String code) throws Exception {
        return new LoginData.Builder().withVendorName("test")
                .withVendorPayloadJson(new JSONObject().put("code", code)).build();
    }

    /**
     * Waits for the total number of states, not the number of new ones, so the third login passes
     * 3 as the count.
     */
    private static void loginAndWait(LoginSystem system, List<LoginState> states, int count) {
        LoginManagerTest.login(system);
        SdkTestSupport.waitFor(() -> states.size() == count);
    }

    /**
     * Lets wall-clock time pass by polling until the deadline, giving the MQTT traffic time to
     * travel instead of advancing the scheduler.
     */
    private static void pause(long ms) {
        long until = System.currentTimeMillis() + ms;
        SdkTestSupport.waitFor(() -> System.currentTimeMillis() > until);
    }

    @Test
    public void serverVerifiesTheLoginAndItsFailuresAndSilenceFailIt() throws Exception {
        BackendStandIn backend = SdkTestSupport.startBackend();
        SdkTestSupport.enterAndAccept();
        List<LoginState> states = SdkTestSupport.loginStates();
        LoginManagerTest.FakeSystem system = new LoginManagerTest.FakeSystem(vendorData("c1"));
        // With verify set, the login asks the server to verify it, and the verification data it
        // returns must then check out against the backend.
        system.verify = true;
        system.userData = new UserData(12);
        loginAndWait(system, states, 1);
        assertEquals(asList(LOGGED_IN), states);
        assertEquals(BackendStandIn.playerIdFor("test", "c1"), LoginManager.INSTANCE.getLoginInfo().getPlayerID());
        assertTrue(SdkTestSupport.verified(backend, LoginManager.INSTANCE.getLoginInfo().getVerification()));
        assertEquals(20000, AntiAddiction.getRemainingBalance());

        // An empty code must fail the login, raising the states count to 2; the final assertion
        // shows this entry is LOGIN_FAILED.
        system.data = vendorData("");
        loginAndWait(system, states, 2);
        system.data = vendorData("c2");
        // badParams makes the third login fail too, and the login info then reads LOGGED_OUT
        // rather than keeping the first LOGGED_IN.
        system.badParams = true;
        loginAndWait(system, states, 3);
        assertEquals(LoginState.LOGGED_OUT, LoginManager.INSTANCE.getLoginInfo().getLoginState());

        // With the backend silent, nothing answers the login, so a second MQTT client listens on
        // vendor_login to learn the request_id the SDK sends.
        backend.setSilent(true);
        MqttClient intruder = new MqttClient("tcp://" + backend.getBrokerAddress(), "intruder", new MemoryPersistence());
        intruder.connect();
        AtomicReference<String> requestId = new AtomicReference<>();
        intruder.subscribe("vendor_login", (topic, message) ->
                requestId.set(new JSONObject(new String(message.getPayload(), StandardCharsets.UTF_8)).getString("request_id")));
        system.data = vendorData("c3");
        LoginManagerTest.login(system);
        SdkTestSupport.waitFor(() -> requestId.get() != null);
        // Appending "0" makes the id differ from the pending one, for example "r1" becomes "r10";
        // the states count staying at 3 shows the reply is ignored and "intruder" is not logged
        // in.
        JSONObject reply = new JSONObject().put("kind", "response").put("request_id", requestId.get() + "0")
                .put("event_type", "vendor_login").put("payload", new JSONObject().put("success", true)
                        .put("talrator_player_id", "intruder").put("vendor_params", new JSONObject())
                        .put("verification_data", new JSONObject().put("kid", "k").put("payload", "p").put("signature", "s")));
        // Gives the pending request time to settle before the reply is published to this client's
        // own players topic.
        pause(300);
        intruder.publish("players/" + MqttServiceManager.INSTANCE.get().getClientId(),
                reply.toString().getBytes(StandardCharsets.UTF_8), 1, false);
        pause(500);
        assertEquals(3, states.size());
        // Only advancing the scheduler by 10000 ms ends the unanswered request, which adds the
        // fourth state, LOGIN_FAILED.
        SdkTestSupport.advance(10000);
        assertEquals(asList(LOGGED_IN, LOGIN_FAILED, LOGIN_FAILED, LOGIN_FAILED), states);
        intruder.disconnect();
        backend.stop();
    }
}
