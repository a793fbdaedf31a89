/*
 * Declares no members of its own, so everything it does is inherited from BaseWXPayEntryActivity.
 */
package com.quavavex.diggy.cn.mg.wxapi;

import com.talrator.plugins.wechat.billing.BaseWXPayEntryActivity;

public class WXPayEntryActivity extends BaseWXPayEntryActivity {

}
