/*
 * Declares no members of its own, so everything it does is inherited from BaseWXEntryActivity.
 */
package com.quavavex.diggy.cn.mg.wxapi;

import com.talrator.plugins.wechat.login.BaseWXEntryActivity;

public class WXEntryActivity extends BaseWXEntryActivity {

}
