/*
 * Base for the activity that WeChat opens with payment results. Each incoming intent, on creation
 * or on reuse, is passed to the shared API from WeChatInit, which calls back onReq or onResp on
 * this object. Pay responses are logged and close the activity, and those for the pay-by-WeChat
 * command are posted on the default EventBus as a WXPayResponseEvent.
 */
package com.talrator.plugins.wechat.billing;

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
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public abstract class BaseWXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final Logger logger = Logger.getLogger(BaseWXPayEntryActivity.class);

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.i("MySDK_Billing", "WXPayEntryActivity onCreate");
        // WeChatInit must have set the API before this activity starts, since getWXApi is called
        // here without a null check.
        WeChatInit.getWXApi().handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        logger.i("MySDK_Billing", "WXPayEntryActivity onNewIntent");
        // Replaces the stored intent so a later getIntent returns this one and not the launch
        // intent.
        setIntent(intent);
        WeChatInit.getWXApi().handleIntent(intent, this);
    }


    @Override
    public void onReq(BaseReq req) {
        logger.i("MySDK_Billing", "onReq: " + req);
    }

    @Override
    public void onResp(BaseResp resp) {
        // Responses of any other type are ignored and leave the activity open.
        if (resp instanceof PayResp) {
            PayResp payResp = (PayResp) resp;
            logger.i("MySDK_Billing", "onResp: received Response: " + payRespToString(payResp));
            finish();
            if (payResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
                EventBus.getDefault().post(new WXPayResponseEvent(payResp));
            }
        }
    }

    private String payRespToString(PayResp payResp) {
        return "PayResp{" +
                "prepayId='" + payResp.prepayId + '\'' +
                ", returnKey='" + payResp.returnKey + '\'' +
                ", extData='" + payResp.extData + '\'' +
                ", errCode=" + payResp.errCode +
                ", errStr='" + payResp.errStr + '\'' +
                ", transaction='" + payResp.transaction + '\'' +
                ", openId='" + payResp.openId + '\'' +
                '}';
    }

}
