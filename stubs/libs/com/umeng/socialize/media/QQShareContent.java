/*
 * Stand-in for the Umeng social SDK's QQShareContent (com.umeng.socialize.media), written from its caller in
 * this project (ShareDialog): what to share to QQ.
 */
package com.umeng.socialize.media;

public class QQShareContent extends BaseShareContent {
}
