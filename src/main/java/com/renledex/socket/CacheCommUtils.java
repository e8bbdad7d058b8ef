/*
 * Tracks outstanding socket requests by unique code and times them out. putCache stores each
 * request with its codes, callback and the current time in seconds. getCache hands an entry back
 * and removes it, so an answered request is no longer swept. A background thread, started by
 * startWork and stopped by finishCache, scans every 5 seconds, drops entries older than 8 seconds
 * and calls their callback with null.
 */
package com.renledex.socket;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheCommUtils {

	private ConcurrentHashMap<Integer, CacheBean> hashmap;
	private boolean activeIsRun = false ;
	private Thread removeCacheThread;

	/**
	 * The constructor only sets the run flag; no scanning happens until startWork runs.
	 */
	public CacheCommUtils(){
		hashmap = new ConcurrentHashMap<Integer, CacheBean>();
		activeIsRun=true;
	}

	private Runnable removeCachRun = new Runnable() {
		@Override
		public void run() {
			while(activeIsRun){
				Iterator iter = hashmap.entrySet().iterator(); 
				while (iter.hasNext()) { 
					Map.Entry entry = (Map.Entry) iter.next(); 
					Object key = entry.getKey(); 
					CacheBean val = hashmap.get(key); 
					int time=(int) (new Date().getTime()/1000);
					if(val!=null){
						// Ages are counted in whole seconds. An entry stored at 100 is kept by a
						// scan at 108 but removed at 109 (9 > 8), so with 5-second scans an entry
						// can live roughly 8 to 13 seconds.
						if(time-val.getHappenTime()>8){
							System.out.println("访问超时了");
							hashmap.remove(key);
							if(val.cb!=null){
								val.cb.callBack(null);
							}
						}
					}
				} 
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};


	public void startWork(){
		activeIsRun=true;
		removeCacheThread = new Thread(removeCachRun);
		removeCacheThread.start();
	}

	public void finishCache(){
		// Clearing the flag ends the loop after the current pass. The interrupt cuts short the
		// 5-second sleep so the thread can exit without waiting it out.
		activeIsRun=false;
		if(removeCacheThread!=null){
			try {
				removeCacheThread.interrupt();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		removeCacheThread = null;
	}

	public void putCache(int uniqueCode,short MsgCode,short NoticeCode,SocketCallBack cb){
		int time=(int) (new Date().getTime()/1000);
		CacheBean cache = new CacheBean(MsgCode, NoticeCode, time,cb);
		// Putting a code that is already present replaces the earlier entry, and that entry's
		// callback is then never called.
		hashmap.put(uniqueCode, cache);
	}

	public CacheBean getCache(int uniqueCode){
		CacheBean bean=null;
		if(hashmap.containsKey(uniqueCode)){
			bean = hashmap.get(uniqueCode);
			hashmap.remove(uniqueCode);
		}
		return bean;
	}
	
	public boolean cacheIsExit(int uniCode){
		return hashmap.containsKey(uniCode);
	}

	public static class CacheBean{
		private short MsgCode;
		private short NoticeCode;
		private int happenTime;
		private SocketCallBack cb;
		public CacheBean(short markFirst,short markSecond,int happenTime,SocketCallBack cb){
			this.cb=cb;
			this.MsgCode=markFirst;
			this.NoticeCode=markSecond;
			this.happenTime=happenTime;
		}
		public short getNoticeCode() {
			return NoticeCode;
		}
		public void setNoticeCode(short noticeCode) {
			NoticeCode = noticeCode;
		}
		public short getMsgCode() {
			return MsgCode;
		}
		public void setMsgCode(short msgCode) {
			MsgCode = msgCode;
		}
		public int getHappenTime() {
			return happenTime;
		}
		public void setHappenTime(int happenTime) {
			this.happenTime = happenTime;
		}
		public SocketCallBack getCb() {
			return cb;
		}
		public void setCb(SocketCallBack cb) {
			this.cb = cb;
		}

	}

}
