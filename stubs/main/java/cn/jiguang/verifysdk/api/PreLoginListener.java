// A stand-in for the JVerification SDK (JIGUANG one-tap sign-in service); not the real SDK.
package cn.jiguang.verifysdk.api;

public interface PreLoginListener {
    void onResult(int code, String content);
}
