/*
 * Builds heartbeat traffic for a SleepSocket. sendHeartPackage queues an empty msgType-0 message
 * whose callback closes the connection if it receives null. heartPackageACK answers a server
 * heartbeat.
 */
package com.renledex.socket;

import com.renledex.socket.bean.FrameBean;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SocketHeartPackage {
	private SleepSocket socket;
	public final int TIMEOUT = 10;
	public SocketHeartPackage(SleepSocket socket2) {
		socket = socket2;
		heartQueue = new LinkedBlockingQueue<String>(5);
	}
	private BlockingQueue<String> heartQueue;
	/**
	 * Waits up to TIMEOUT seconds for a token from hadGetData and sends a heartbeat if none came;
	 * the queue holds five tokens and further offers are dropped.
	 */
	public void waitStr(){
		try {
			String data = heartQueue.poll(TIMEOUT, TimeUnit.SECONDS);
			if(data == null)  sendHeartPackage();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	public void hadGetData(){
		heartQueue.offer("ron");
	}
	public void sendHeartPackage() {
		SocketLog.e("发送心跳包到服务器，等待反馈");
		socket.putMsg2Server(new byte[0], (short) 0, (short) 0, (byte) 1, new SocketCallBack() {
			
			@Override
			public void callBack(FrameBean bean) {
				if(bean == null){
					SocketLog.e("SocketHeartPackage","心跳没有反馈");
					socket.closeConnLong(socket.HeartNoResponse);
				}else {
					SocketLog.e("SocketHeartPackage","心跳发送有反馈了");
				}
			}});
	}
	/**
	 * The reply carries a zero short, and the server frame's sequence number is passed to
	 * createPackage.
	 */
	public void heartPackageACK(FrameBean headerBean) {
		SocketLog.e("SocketHeartPackage","服务器端发送心跳");
		List<FrameBean> fmBeans = PackageUtils.createPackage(ByteUtils.short2byte((short) 0),
				(short) 0, (byte) 0,headerBean.getFrameXuhao());
		for(int i  = 0 ; i < fmBeans.size() ; i++){
			socket.sendPackage2Server(fmBeans.get(i));
		}
		
	}

}
