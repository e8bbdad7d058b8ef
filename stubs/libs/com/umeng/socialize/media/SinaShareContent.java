/*
 * Stand-in for the Umeng social SDK's SinaShareContent (com.umeng.socialize.media), written from its caller in
 * this project (ShareDialog): what to share to Sina.
 */
package com.umeng.socialize.media;

public class SinaShareContent extends BaseShareContent {
}
