/*
 * Keeps one TCP connection to a server using a read thread and a write thread. Outgoing messages
 * are split into frames and queued. The write thread sends them, or sends a heartbeat after 10
 * idle seconds. The read thread cuts the byte stream at an end marker, checks each frame's CRC32
 * and joins multi-frame messages. It then fires the callback stored under the message's sequence
 * number in CacheCommUtils and hands other messages to PackageUtils. createSocket must run before
 * anything is sent; closeConnLong stops both threads and notifies listeners.
 */
package com.renledex.socket;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.renledex.socket.bean.FrameBean;
import com.renledex.socket.bean.MyQueue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

public class SleepSocket {
	{
		// An instance initializer runs before the constructor body, so these helpers exist first;
		// pcgUtils gets the same cachUtils that readRun uses to find reply callbacks.
		cachUtils = new CacheCommUtils();
		heartPcg = new SocketHeartPackage(this);
		pcgUtils = new PackageUtils(0, this.cachUtils);
	}
	private BlockingQueue<FrameBean> sendMsgQueue;
	private boolean socketConned;
	private Socket socket;
	private InputStream input;
	private OutputStream output;
	/**
	 * Reasons passed to closeConnLong: 1 when reading ends or fails, 2 when the write thread
	 * fails, 3 when a heartbeat callback receives null.
	 */
	public final byte SocketBreak = 1 ;
	public final byte AppBreakSocket = 2;
	public final byte HeartNoResponse = 3;
	public boolean getConned(){
		return socketConned;
	}
	public void addOtherCB(SocketCallBack cb) {
		this.pcgUtils.addOtherCB(cb);
	}
	public void removeOtherCb(SocketCallBack cb){
		this.pcgUtils.removeOtherCb(cb);
	}
	public void setOnParseData(PackageUtils.OnParseData onParseData){
		pcgUtils.setOnParseData(onParseData);
	}
	public SocketCallBack getUpdateDeviceCb() {
		return this.pcgUtils.getUpdateDeviceCb();
	}
	public void addPostOnlineCB(SocketCallBack cb){
		pcgUtils.addPostDeviceStateOnline(cb);
	}
	public void removePostOnlineCB(SocketCallBack cb){
		pcgUtils.removePostDeviceStateOnline(cb);
	}
	protected void sendPackage2Server(FrameBean bean){
		// offer() neither blocks nor drops a frame, as the queue has no capacity limit.
		sendMsgQueue.offer(bean);
	}
	public void setUpdateDeviceInfo(SocketCallBack updateDeviceCb) {
		pcgUtils.setUpdateDeviceCb(updateDeviceCb);
	}
	public void setOnNotifyDataLis(PackageUtils.OnNotifyDataListener onNotifyDataLis) {
		pcgUtils.setOnNotifyDataLis(onNotifyDataLis);
	}
	public void setRawDataCB(SocketCallBack rawDataCb ){
		pcgUtils.setRawDataCb(rawDataCb);
	}

	/**
	 * Queues every frame, then stores cb under the first frame's sequence number and returns that
	 * number; readRun calls cb once a complete message with that number arrives. Returns -1 when
	 * no frames were built, and then cb is not stored.
	 */
	public short putMsg2Server(byte[] msg,short msgType,short noticeType,byte isLast,SocketCallBack cb){
		List<FrameBean> list = PackageUtils.createPackage(msg, msgType, isLast);
		for(int i = 0 ; i < list.size(); i++){
			sendPackage2Server(list.get(i));
		}
		if(list.size()>0) {
			cachUtils.putCache(list.get(0).getFrameXuhao(), msgType, noticeType, cb);
			return list.get(0).getFrameXuhao();
		}
		return -1;
	}

	public short putMsg2Server(byte[] msg,short msgType,short noticeType,byte isLast){
		return putMsg2Server(msg, msgType, noticeType, isLast, null);
	}
	private volatile Thread writeThread;
	private volatile Thread readThread;
	private boolean shouldWrite;
	private boolean shouldRead;
	
	private OnSocketBreakListener onSocketBreak;
	private CacheCommUtils cachUtils;
	private SocketHeartPackage heartPcg;
	private PackageUtils pcgUtils;
	
	/**
	 * Stops both loops and closes the socket, which makes a blocked read throw. It then calls
	 * finishCache and clearGallery and tells the break listener. The update-device callback gets a
	 * frame with msgType -1. It may run on the read thread, the write thread or a caller's thread,
	 * and listeners run there.
	 */
	public void closeConnLong(byte state){
		closeWriteRun();
		closeReadRun();
		if(socket != null){
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		cachUtils.finishCache();
		PackageUtils.clearGallery();
		socketConned = false;
		if(onSocketBreak != null ) {
			onSocketBreak.onSocketBreak();
		}
		if(getUpdateDeviceCb()!= null){
			FrameBean bean = new FrameBean();
			bean.setMsgType((short)-1);
			getUpdateDeviceCb().callBack(bean);
		}
	}
	/**
	 * Despite its name, clears shouldRead and interrupts the read thread; a blocked socket read
	 * does not wake on interrupt, so closing the socket is what ends it.
	 */
	private void closeWriteRun(){
		shouldRead = false;
		if(readThread != null && readThread.isAlive()){
			readThread.interrupt();
		}
	}
	/**
	 * Despite its name, clears shouldWrite and interrupts the write thread, waking its queue poll;
	 * its catch then sees shouldWrite false and skips closeConnLong.
	 */
	private void closeReadRun(){
		shouldWrite = false;
		if(writeThread != null && writeThread.isAlive()){
			writeThread.interrupt();
		}
	}
	/**
	 * Does nothing for a null or empty address. Old threads are stopped and their fields nulled so
	 * their loops fail the identity check; connect waits up to 6000 ms and throws IOException on
	 * failure.
	 */
	public void createSocket(String webIP,int webPort) throws IOException{
		if(!TextUtils.isEmpty(webIP)){
			if(socket != null){
				closeWriteRun();
				closeReadRun();
				writeThread = null;
				readThread = null;
				if(socket.isConnected()){
					socket.close();
				}
			}
			socket = new Socket();
			SocketAddress sockaddr = new InetSocketAddress(webIP, webPort);
			socket.connect(sockaddr, 6000);
			input = socket.getInputStream();
			output = socket.getOutputStream();
			shouldRead = true;
			shouldWrite = true;
			cachUtils.startWork();
			writeThread = new Thread(writeRun);
			writeThread.start();
			readThread = new Thread(readRun);
			readThread.start();
			socketConned = true;
		}
	}
	private Runnable readRun = new Runnable() {
		
		@Override
		public void run() {
			byte[] buffer = new byte[1024];
			// myqueue keeps the last four bytes to spot the end marker, while bytelist keeps every
			// byte of the current frame.
			MyQueue myqueue = new MyQueue(4);
			List<Byte> bytelist = new ArrayList<Byte>();
			FrameBean LastBean = null;
			while (shouldRead && Thread.currentThread() == readThread) {
				if (input == null) {
					continue;
				}
				try {
					int len = input.read(buffer);
					if(len != -1){
						for(int i = 0 ; i < len; i++){
							byte b = buffer[i];
							myqueue.write(b);
							bytelist.add(b);
							if(myqueue.TryToMatchEnd()){
								FrameBean fb = null;
								CRC32 ce = new CRC32();
								byte[] bb = new byte[bytelist.size()];
								for(int a = 0 ; a < bb.length ; a ++){
									bb[a] = bytelist.get(a);
								}
								// the CRC32 of the frame is stored in the 4 bytes before the 4-byte end marker
								if(bb.length <= 8){
									myqueue.clear();
									bytelist.clear();
									continue;
								}
								// Example: for a 20-byte frame the CRC covers bytes 0-11 and is
								// compared with the unsigned int at bytes 12-15, while bytes 16-19
								// are the marker; a mismatch discards the frame.
								ce.update(bb, 0, bb.length - 8);
								long c = ce.getValue();
								System.out.println("匹配的：c="+c+",from ="+(ByteUtils.byte2Int(bb, (bb.length - 8)) & 0xFFFFFFFFL) + ",hashCode:"+SleepSocket.this.hashCode());
								if(c == (ByteUtils.byte2Int(bb, (bb.length - 8)) & 0xFFFFFFFFL)){
									fb = PackageUtils.byte2Package(bb);
								}else {
									myqueue.clear();
									bytelist.clear();
									continue;
								}
								myqueue.clear();
								bytelist.clear();
								
								// append follow-up frames to the pending message until its last frame arrives
								if(LastBean == null || fb.getFrameNum() == 0){
									LastBean = fb ;
								}else if(LastBean != null && LastBean.getFrameNum() < LastBean.getFrameCount()-1) {
									byte[] bbb = new byte[LastBean.getMsgContent().length + fb.getMsgContent().length];
									System.arraycopy(LastBean.getMsgContent(), 0, bbb, 0, LastBean.getMsgContent().length);
									System.arraycopy(fb.getMsgContent(), 0, bbb, LastBean.getMsgContent().length, fb.getMsgContent().length);
									LastBean.setFrameNum(fb.getFrameNum());
									LastBean.setMsgContent(bbb);
								}else {
									LastBean = fb;
								}
								// Complete when the frame number is the last index: with
								// frameCount 3, after frame 2 is joined; a one-frame message
								// (count 1, number 0) completes at once.
								if(LastBean.getFrameNum() +1 == LastBean.getFrameCount() ){
									// The stored callback runs for any complete message with a
									// registered sequence number, whatever its type.
									if(cachUtils.cacheIsExit(LastBean.getFrameXuhao())){
										CacheCommUtils.CacheBean cb = cachUtils.getCache(LastBean.getFrameXuhao());
										if(cb.getCb()!= null){
											cb.getCb().callBack(LastBean);
										}
										
									}
									// A type 1 message with msgType 0 is a server heartbeat and
									// gets an ACK; other type 1 messages go to parse.
									if(LastBean.getType() == 1){
										if(LastBean.getMsgType() == 0){
											SocketLog.e("服务器端发送心跳包");
											heartPcg.heartPackageACK(LastBean);
										}else {
											pcgUtils.parse(LastBean);
										}
										
									}
									
								}
							}
						}
					}else {
						// A return of -1 means the server closed the stream.
						closeConnLong(SocketBreak);
						break;
					}
				} catch (IOException e) {
					SocketLog.e("readThread","错误");
					e.printStackTrace();
					// Skipped when the app already cleared shouldRead or a newer thread replaced
					// this one, so one break is not reported twice.
					if(shouldRead && Thread.currentThread() == readThread){
						closeConnLong(SocketBreak);
					}
					break;
				}
				
				
			}
		}
	};

	public void setOnLoginLis(PackageUtils.onLongConnLoginLis loginLis) {
		pcgUtils.setOnLongConnLoginLis(loginLis);
	}
	public void setOnRealTimeLis(PackageUtils.OnGetRealTimeListener onGetRealLis) {
		pcgUtils.setOnGetRealLis(onGetRealLis);
	}
	public void setOnGetNoxLoadStatusListener(PackageUtils.OnGetNoxLoadStatusListener onGetNoxLoadStatusListener) {
		pcgUtils.setOnGetNoxLoadStatusListener(onGetNoxLoadStatusListener);
	}
	public void setOnServerGetDataLis(PackageUtils.OnServerGetDataListener onGetData) {
		pcgUtils.setOnServerGetDataListener(onGetData);
	}
	public void setOnPhoneStateLis(PackageUtils.OnPhoneStateListener onPhoneAckLis) {
		
		pcgUtils.setOnPhoneAckLis(onPhoneAckLis);
	}
	public void setOnSeeRealTimeLis(PackageUtils.OnSeeRealTimeListener onSeeLis) {
		
		pcgUtils.SetSeeRealTimeACKLis(onSeeLis);
	}
	public void setCollectLis(PackageUtils.OnCollectACKListener onCollectACKLis) {
		pcgUtils.setOnCollectAckLis(onCollectACKLis);
	}
	private Runnable writeRun = new Runnable() {
		
		@Override
		public void run() {
			while (shouldWrite && Thread.currentThread() == writeThread) {
				try {
					// With nothing queued for TIMEOUT seconds, it sends a heartbeat, whose frame
					// this poll picks up next, then pauses one second.
					FrameBean bean = sendMsgQueue.poll(heartPcg.TIMEOUT, TimeUnit.SECONDS);
					if(bean == null) {
						android.util.Log.e("writeRun", "发送心跳的："+hashCode());
						heartPcg.sendHeartPackage();
						Thread.sleep(1000);
					}else {
						byte[] b = FrameBean.FrameBean2Byte(bean);
						if(output != null){
							output.write(b);
							System.out.println("发送数据到服务器端"+bean.getMsgType()+((bean.getMsgType() == 256)?ByteUtils.byte2short(bean.getMsgContent(), 0):""));
						}
						
					}
					
				} catch (InterruptedException | IOException e) {
					SocketLog.e("readThread","错误");
					// Either way the loop condition is false afterwards, so the thread ends.
					if(shouldWrite && Thread.currentThread() == writeThread){
						closeConnLong(AppBreakSocket);
					}
					e.printStackTrace();
				}
				
				
			}
		}
	};
	
	/**
	 * Called from closeConnLong on whichever thread closed the connection.
	 */
	public static interface OnSocketBreakListener{
		public void onSocketBreak();
	}
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public SleepSocket() {
		// Unbounded, so every frame of a long message waits for the write thread; see
		// sendPackage2Server.
		this.sendMsgQueue = new LinkedBlockingDeque<FrameBean>();
		
	}
	public void setOnSocketBreakLis(OnSocketBreakListener onSocketBreak) {
		this.onSocketBreak = onSocketBreak;
	}
}
