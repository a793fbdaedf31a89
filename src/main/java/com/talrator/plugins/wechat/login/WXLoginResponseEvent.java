/*
 * Carries a WeChat auth response from BaseWXEntryActivity to EventBus subscribers.
 */
package com.talrator.plugins.wechat.login;

import com.tencent.mm.opensdk.modelmsg.SendAuth;

public class WXLoginResponseEvent {
    private final SendAuth.Resp resp;

    public WXLoginResponseEvent(SendAuth.Resp resp) {
        this.resp = resp;
    }

    public SendAuth.Resp getResp() {
        return resp;
    }
}
