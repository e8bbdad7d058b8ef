package com.drarono.eonreston.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

/**
 * 微信终端交互界面
 *
 */
public class WXEntryActivity extends WXCallbackActivity{

}
