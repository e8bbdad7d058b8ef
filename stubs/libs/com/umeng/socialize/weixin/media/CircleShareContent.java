/*
 * Stand-in for the Umeng social SDK's CircleShareContent (com.umeng.socialize.weixin.media), written
 * from its caller in this project (ShareDialog): what to share to WeChat Moments.
 */
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.media.BaseShareContent;

public class CircleShareContent extends BaseShareContent {
}
