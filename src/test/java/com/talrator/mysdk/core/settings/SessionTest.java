/*
 * Exercises session start-up against the backend. Accepting the privacy dialog triggers session
 * init, a failed init is retried after PrivacyPolicyManager.SESSION_RETRY_DELAY_MS, and a dropped
 * connection makes the SDK fetch brokers again before billing requests work. Listeners write into
 * the told counters and the reply slot, and the test polls them with waitFor. The order of steps
 * matters because the backend's failure switches are flipped between retries.
 */
package com.talrator.mysdk.core.settings;

import static com.talrator.mysdk.SdkTestSupport.advance;
import static com.talrator.mysdk.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.talrator.backend.BackendStandIn;
import com.talrator.mysdk.SdkTestSupport;
import com.talrator.mysdk.core.app.CustomOptionDialog;
import com.talrator.mysdk.core.billing.BillingErrorCode;
import com.talrator.mysdk.core.billing.ServerPurchaseResult;
import com.talrator.mysdk.core.features.privacypolicy.PrivacyPolicyManager;
import com.talrator.mysdk.core.net.BillingService;
import com.talrator.mysdk.core.util.Callback;
import com.talrator.mysdk.core.util.ErrorResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /**
     * told[0] counts onSessionInit calls and told[1] counts onFailure calls.
     */
    private final int[] told = new int[2];
    /**
     * Holds the last callback result, either a response or an ErrorResponse.
     */
    private final Object[] reply = new Object[1];

    @Test
    public void acceptanceStartsSessionFailuresRetryAndLostConnectionRefetchesBrokers() throws Exception {
        final BackendStandIn backend = SdkTestSupport.startBackend();
        SessionInitManager.INSTANCE.registerSessionInitListener(new SessionInitManager.SessionInitListener() {
            @Override
            public void onSessionInit() {
                told[0]++;
            }

            @Override
            public void onFailure() {
                told[1]++;
            }
        });
        // The first init attempt, sent once the dialog's positive button is clicked, fails on the
        // backend.
        backend.setInitFailing(true);
        SdkTestSupport.startMainActivity();
        ((CustomOptionDialog) SdkTestSupport.latestDialog()).positiveButton.performClick();
        waitFor(() -> told[1] == 1);
        backend.setInitFailing(false);
        backend.setBrokersAvailable(false);
        // One millisecond short of the delay no retry has run yet; the next millisecond starts the
        // second attempt, which fails because no brokers are available and leaves the state
        // UNINITIALIZED.
        advance(PrivacyPolicyManager.SESSION_RETRY_DELAY_MS - 1);
        assertEquals(1, backend.getSessionInitCount());
        advance(1);
        waitFor(() -> told[1] == 2);
        assertEquals(SessionInitManager.State.UNINITIALIZED, SessionInitManager.INSTANCE.getState());

        backend.setBrokersAvailable(true);
        // Captured so the server time set by the successful session can be checked to lie between
        // this moment and now.
        long before = System.currentTimeMillis();
        advance(PrivacyPolicyManager.SESSION_RETRY_DELAY_MS);
        waitFor(() -> told[0] == 1);
        assertEquals(SessionInitManager.State.INITIALIZED, SessionInitManager.INSTANCE.getState());
        assertEquals(3, backend.getSessionInitCount());
        // Index 2 is the third and successful request; it must carry the stored installation id
        // and channel "official".
        JSONObject request = new JSONObject(backend.getSessionRequests().get(2));
        assertEquals(Settings.INSTANCE.getPrefs().getString(Config.INSTALLATION_ID.key(), null), request.getString("installation_long"));
        assertEquals("official", request.getString("channel_id"));
        assertTrue(ServerTime.getUTC() >= before && ServerTime.getUTC() <= System.currentTimeMillis());

        // An order unknown to the backend yields UNKNOWN_ORDER, which shows billing requests get
        // an answer from the server.
        assertEquals(BillingErrorCode.UNKNOWN_ORDER.getErrCode(), askBilling());

        backend.dropClients();
        // After the backend drops its clients, polling waits until brokers have been fetched once
        // more and billing answers again over the new connection.
        waitFor(() -> backend.getBrokerFetchCount() == 1 && askBilling() == BillingErrorCode.UNKNOWN_ORDER.getErrCode());
        // The replaced client let go of the MQTT service.
        assertEquals(1, shadowOf(SdkTestSupport.app()).getUnboundServiceConnections().size());

        // Shutting down a connected session lets go of the service without throwing.
        SessionInitManager.INSTANCE.shutdownSession();
        assertEquals(2, shadowOf(SdkTestSupport.app()).getUnboundServiceConnections().size());
        backend.stop();
    }

    /**
     * Clears reply first so waitFor sees only the new answer; the cast to ErrorResponse means this
     * helper suits only requests that fail.
     */
    private int askBilling() {
        reply[0] = null;
        BillingService.INSTANCE.requestPurchaseStatus("o-unknown", this.<ServerPurchaseResult>callback());
        waitFor(() -> reply[0] != null);
        return ((ErrorResponse) reply[0]).getErrCode();
    }

    private <T> Callback<T, ErrorResponse> callback() {
        return new Callback<T, ErrorResponse>() {
            @Override
            public void onResponse(T response) {
                reply[0] = response;
            }

            @Override
            public void onFailure(ErrorResponse error) {
                reply[0] = error;
            }
        };
    }
}
