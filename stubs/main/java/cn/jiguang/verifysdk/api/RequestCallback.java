// A stand-in for the JVerification SDK (JIGUANG one-tap sign-in service); not the real SDK.
package cn.jiguang.verifysdk.api;

public interface RequestCallback<T> {
    void onResult(int code, T result);
}
