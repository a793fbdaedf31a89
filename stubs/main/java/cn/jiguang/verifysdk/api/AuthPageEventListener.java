// A stand-in for the JVerification SDK (JIGUANG one-tap sign-in service); not the real SDK.
package cn.jiguang.verifysdk.api;

public abstract class AuthPageEventListener {
    public abstract void onEvent(int cmd, String msg);
}
