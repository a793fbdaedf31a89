/*
 * Activity that receives intents from the WeChat app and passes each one to the shared WeChat API,
 * which calls back onReq or onResp. Auth responses are logged with the code masked, the activity
 * finishes, and the response is posted on the default EventBus as a WXLoginResponseEvent. Requests
 * are only logged, and other response types are ignored.
 */
package com.talrator.plugins.wechat.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.util.eventbus.EventBus;
import com.talrator.plugins.wechat.WeChatInit;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class BaseWXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final Logger logger = Logger.getLogger(BaseWXEntryActivity.class);

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.i("MySDK_Login", "WXEntryActivity onCreate");
        WeChatInit.getWXApi().handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        logger.i("MySDK_Login", "WXEntryActivity onNewIntent");

        // setIntent keeps getIntent in step with the newest intent when the activity is reused
        // instead of recreated.
        setIntent(intent);
        WeChatInit.getWXApi().handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        logger.i("MySDK_Login", "WXEntryActivity onReq");
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {

            SendAuth.Resp sendAuthResp = (SendAuth.Resp) resp;

            logger.i("MySDK_Login", "WXEntryActivity onResp: received resp:" + sendAuthRespToString(sendAuthResp));

            // The activity finishes before the event is posted, so it closes no matter what
            // subscribers do with the response. Responses that are not auth responses leave it
            // open.
            finish();

            if (sendAuthResp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
                EventBus.getDefault().post(new WXLoginResponseEvent(sendAuthResp));
            }
        }
    }

    private String sendAuthRespToString(SendAuth.Resp sendAuthResp) {
        StringBuilder builder = new StringBuilder();
        builder.append("SendAuthResp{");

        // All fields except the code are printed as they are. A missing code prints as null, and a
        // present one as a mask.
        builder.append("ErrCode=").append(sendAuthResp.errCode).append(",");
        // the auth code is a credential, so only its presence is logged
        builder.append("code='").append(sendAuthResp.code != null ? "***" : null).append("',");
        builder.append("state='").append(sendAuthResp.state).append("',");
        builder.append("lang='").append(sendAuthResp.lang).append("',");
        builder.append("country='").append(sendAuthResp.country).append("',");
        builder.append("authResult=").append(sendAuthResp.authResult);

        builder.append("}");

        return builder.toString();
    }
}
