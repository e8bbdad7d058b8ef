/*
 * Callback that the socket classes invoke with a received FrameBean.
 */
package com.renledex.socket;

import com.renledex.socket.bean.FrameBean;

public interface SocketCallBack {
	public void callBack(FrameBean bean);
}
