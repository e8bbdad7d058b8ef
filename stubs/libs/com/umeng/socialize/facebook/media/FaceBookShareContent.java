/*
 * Stand-in for the Umeng social SDK's FaceBookShareContent (com.umeng.socialize.facebook.media),
 * written from its caller in this project (ShareDialog): what to share to Facebook.
 */
package com.umeng.socialize.facebook.media;

import com.umeng.socialize.media.BaseShareContent;

public class FaceBookShareContent extends BaseShareContent {
}
