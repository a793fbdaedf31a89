// A stand-in for the JVerification SDK (JIGUANG one-tap sign-in service); not the real SDK.
// Its authorization page has no UI: the settings are accepted and not used.
package cn.jiguang.verifysdk.api;

public class LoginSettings {

    public void setAutoFinish(boolean autoFinish) {
    }

    public void setTimeout(int timeout) {
    }

    public void setAuthPageEventListener(AuthPageEventListener authPageEventListener) {
    }
}
