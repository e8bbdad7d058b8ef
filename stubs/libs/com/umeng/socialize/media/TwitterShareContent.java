/*
 * Stand-in for the Umeng social SDK's TwitterShareContent (com.umeng.socialize.media), written from its caller in
 * this project (ShareDialog): what to share to Twitter.
 */
package com.umeng.socialize.media;

public class TwitterShareContent extends BaseShareContent {
}
