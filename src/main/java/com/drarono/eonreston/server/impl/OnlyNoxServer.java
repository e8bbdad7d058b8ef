/*
 * Drives a sleep session whose real-time results come from the app's own real-time server, layered
 * on the inherited device-server connection. ConnAndLogin obtains the shared AppDeviceServerImpi,
 * so it must run before any method that uses it. realtimeAction starts the inherited session, and
 * once that succeeds each app result goes to appRealTimeCB. That callback forwards placement tips,
 * reconnects at connect time, stops the sleep helper, rings the smart clock and pushes a
 * placeholder reading every twentieth idle result. Stopping sends an upload notice and waits for
 * its ack. notCallNox marks a session begun without contacting the device; initLabel resets the
 * per-session flags.
 */
package com.drarono.eonreston.server.impl;

import android.app.Activity;

import com.drarono.eonreston.R;
import com.drarono.eonreston.bean.Detail;
import com.drarono.eonreston.bean.RealTimeBean;
import com.drarono.eonreston.bean.SmartClock;
import com.drarono.eonreston.config.SleepConfig;
import com.drarono.eonreston.server.ClientAnalyzeData;
import com.drarono.eonreston.server.HistoryDataServer;
import com.drarono.eonreston.server.SleepCallBack;
import com.drarono.eonreston.ui.MainActivity;
import com.drarono.eonreston.ui.SleepApplication;
import com.drarono.eonreston.ui.help.ClockHelper;
import com.drarono.eonreston.utils.AlarmUtil;
import com.drarono.eonreston.utils.GlobalInfo;
import com.drarono.eonreston.utils.LogUtil;
import com.drarono.eonreston.utils.SleepLog;
import com.drarono.eonreston.utils.TimeUtill;
import com.drarono.eonreston.utils.TraceLog;
import com.renledex.jni.Algorithm_OUT_ACT;
import com.renledex.socket.ByteUtils;

public class OnlyNoxServer extends LightAndRODeviceServer{	
	private AppDeviceServerImpi appDeviceServerImpi;
	
	/**
	 * Counts results whose alarm flag is 0; it is set back to 0 after each placeholder reading.
	 */
	private int count = 0;
	/**
	 * Failed sleep-helper stop replies so far; it is reset on success or when the code gives up.
	 */
	private byte SleepHelpOverReTryTime = 0;
	/**
	 * Failed alarm ring replies so far; it is reset on success or after the tenth failure.
	 */
	private byte AlarmSendReTryTime = 0; 
	/**
	 * Makes the sleep-helper stop go out once per session; callbacks clear it so that the next
	 * result can retry.
	 */
	private boolean sleepMusicHasSend = false;
	/**
	 * Makes the ring go out once; callbacks clear it so that a later alarm-time result can retry.
	 */
	private boolean alarmMusicHadSend = false;
	private AlarmUtil alarmUtil;

	/**
	 * Run before a session starts. A fresh AlarmUtil is built and initialised, so alarm and
	 * connect times are read anew. count and the retry counters are not reset here.
	 */
	public void initLabel()
	{
		beginGetData = false;
		sleepMusicHasSend = false;
		alarmMusicHadSend = false;
		alarmUtil = new AlarmUtil();
		alarmUtil.init();
	}
	
	/**
	 * Re-reads alarm settings into the current helper; before the first initLabel it does nothing.
	 */
	@Override
	public void upateAlarm() {
		if(alarmUtil != null){
			alarmUtil.init();
		}
	}
 
	/**
	 * Copies the app real-time server's collecting state into the inherited state as 1 or 0
	 * without its callback, then reports success with an empty string.
	 */
	@Override
	public void getCollectState(SleepCallBack callBack){
		if(appDeviceServerImpi.getAppRealTimeServer().getCollectState())
		{
			setCollectState((byte)1, false) ;
		}
		else
		{
			setCollectState((byte)0, false) ;
		} 		
		if (callBack != null)
		{
			callBack.sleepCallBack(0, "");
		}			
	}
	
	/**
	 * This and endTest need ConnAndLogin first, since appDeviceServerImpi is assigned only there.
	 */
	@Override
	public void beginTest(SleepCallBack PhoneTestTip){	
		appDeviceServerImpi.beginTest(PhoneTestTip);	
	}
	
	@Override
	public void endTest(){
		appDeviceServerImpi.endTest();
	}

	/**
	 * Wraps the caller's callback. After a login result of 0 it also asks for real-time data with
	 * argument 2, and a reply of 6 adds a no-link banner if MainActivity is the current screen.
	 * The caller gets the login result right after that request is issued, not after its reply.
	 */
	@Override
	public void ConnAndLogin(String address, int port, String deviceId,
			SleepCallBack cb) {
		 appDeviceServerImpi = AppDeviceServerImpi.getInstance(SleepApplication.getScreenManager());
		 SleepCallBack sleepCb = new SleepCallBack(){

			@Override
			public void sleepCallBack(final int res, Object obj) {
				 if(res == 0){
					 lookRealData(true, (short)2, new SleepCallBack(){

						@Override
						public void sleepCallBack(final int res, Object obj) {
							if(res == 6){
								Activity activty = SleepApplication.getScreenManager().currentActivity();
								
								if(activty instanceof MainActivity){
									((MainActivity)activty).addException(R.drawable.bg_luna_nolink);
								}
							}
						}
						 
					 });
				 }
				 if (cb != null){
					 cb.sleepCallBack(res, obj);
				 }
			}
			 
		 };
		 super.ConnAndLogin(address, port, deviceId, sleepCb);
	}
	
	/**
	 * Runs once per real-time result, and a null result is ignored. When connect time is due, only
	 * a reconnect happens; alarm, sleep-helper and placeholder handling wait for a later result.
	 */
	private SleepCallBack appRealTimeCB = new SleepCallBack(){

		@Override
		public void sleepCallBack(final int res, Object obj) {
			Algorithm_OUT_ACT temp = (Algorithm_OUT_ACT)obj;	
			if (temp != null){								
				
				SleepCallBack phoneTestCB = appDeviceServerImpi.getPhoneTestCB();
				if (phoneTestCB != null)
				{
					phoneTestCB.sleepCallBack(0, temp.getFlag_Placement_TestTip());
				}
					
				// This is true only on a result where alarmUtil reports alarm time, so the clock
				// can ring only on such a result.
				boolean compareAlarm = false;
				if(alarmUtil.connTimeCome()){		
					if(GlobalInfo.userInfo.nox != null){
						String deviceSN = GlobalInfo.userInfo.nox.deviceId;
					    ConnAndLogin(SleepConfig.SOCKETADRESS, SleepConfig.SOCKETPORT, deviceSN, null);		
						LogUtil.logTemp(TAG +" connecttime------did:"+deviceSN);
					}
			    
				}
				else {
					
					if(alarmUtil.alarmTime()){
						compareAlarm = true;
						appDeviceServerImpi.getAppRealTimeServer().setAlertEnable(alarmUtil.getAlarmRangeTime());
						LogUtil.logTemp(TAG +" alarmtime------");
					}
					// Sleep flag 0 with nothing sent yet triggers one stop of the sleep helper.
					// Any connection state other than 65 reconnects first, and a successful login
					// clears the flag so the next result sends the stop.
					if(temp.getFlag_Sleep_Music() == 0 && !sleepMusicHasSend){
						LogUtil.logTemp(TAG +" stop sleephelper------bconns:"+getbConnState());
						TraceLog.LogAction((short)2002,200);
						sleepMusicHasSend = true;	
						
						if(getbConnState() != 65){
							if(GlobalInfo.userInfo.nox != null){
								String deviceSN = GlobalInfo.userInfo.nox.deviceId;
							    ConnAndLogin(SleepConfig.SOCKETADRESS, SleepConfig.SOCKETPORT, deviceSN, new SleepCallBack(){

									@Override
									public void sleepCallBack(final int res, Object obj) {
										
										if(res == 0){
											sleepMusicHasSend = false;
										}
									}					    	
							    });
							}
						
						}else{
							
							// The counter is checked before it is incremented. Starting from 0,
							// failures raise it to 11 and the twelfth failure closes the server;
							// success also closes it. Other failures clear the flag so the next
							// result retries.
							actionSleepHelper((byte)5, (byte)0, (byte)0, new SleepCallBack(){

								@Override
								public void sleepCallBack(final int res, Object obj) {
									LogUtil.logTemp(TAG +" actionSleepHelper------res:"+res+",SleepHelpOverReTryTime:"+SleepHelpOverReTryTime);
									
									if(res == 0){							
										SleepHelpOverReTryTime = 0;
										
										closeServer();
									}								
									//give up after more than 10 retries
									else if(SleepHelpOverReTryTime > 10){
										SleepHelpOverReTryTime = 0;

										closeServer();
									}
									else{
										sleepMusicHasSend = false;
										SleepHelpOverReTryTime += 1; 
									}
								}
								
							});
						}
					}
					
					// Example: after 40 results with flag 0, two placeholder readings (sleep flag
					// 0, device state 0) have been pushed and count is 0 again.
					if(temp.getFlag_Alarm_Clock() == 0)
					{	
						count++;
						
						if(count % 20 == 0)
						{
							RealTimeBean realdata = new RealTimeBean();
							realdata.setSleepFlag(0);
							realdata.setDeviceState((short)0);
							putRealTime(realdata);
							count = 0;
						}
					}
					else if(compareAlarm && temp.getFlag_Alarm_Clock() == 1 && !alarmMusicHadSend){
						// Rings once per alarm-time result unless a callback clears
						// alarmMusicHadSend.
						LogUtil.logClock(TAG +" smart clock trigger----------bConnS:"+getbConnState());				
						alarmMusicHadSend = true;	
						
						if(getbConnState() != 65){
							if(GlobalInfo.userInfo.nox != null){
								String deviceSN = GlobalInfo.userInfo.nox.deviceId;
							    // This callback clears the flag whatever the login result, so the
							    // next alarm-time result tries again.
							    ConnAndLogin(SleepConfig.SOCKETADRESS, SleepConfig.SOCKETPORT, deviceSN, new SleepCallBack(){

									@Override
									public void sleepCallBack(final int res, Object obj) {
										alarmMusicHadSend = false;
									}					    	
							    });
							}
						
						}else{
							
							// Uses the first stored clock, so GlobalInfo.clocks must hold at least
							// one entry here.
							final SmartClock clock = GlobalInfo.clocks.get(0);
							beginAlartRing(true, clock.id, new SleepCallBack() {
								
								@Override
								public void sleepCallBack(int res, Object obj) {
									SleepLog.e(getClass(),"开启闹钟的结果："+res);
									LogUtil.logClock(TAG +" smart clock trigger----------------res:"+res + ",obj:"+(obj) + ",clock:"+clock);
								 
									if(res == 0){	
										// A clock with weekRepeat 0 is disabled and saved to the
										// server once it has rung.
										if(clock.getWeekRepeat() == 0){
											clock.enable = 0;
											ClockHelper.saveClock2Server(clock, null);									
										}
										
										alarmMusicHadSend = true;
										AlarmSendReTryTime = 0;	
										TraceLog.LogAction((short)2003,TimeUtill.getCurrentTimeInt());
									}
									else{
										// Failures 1 to 9 clear the flag so a later alarm-time
										// result retries. The tenth failure gives up, leaving the
										// flag set and the counter at 0.
										AlarmSendReTryTime +=1;
										if(AlarmSendReTryTime < 10){
											alarmMusicHadSend = false;
										}
										else{
											AlarmSendReTryTime = 0;
											alarmMusicHadSend = true;	
										}
									}
								}
							});


						}
						


					}
				}
			}
		}
	};
	private int getUpCount = 0;
	private boolean notCallNox = false;
	
	/**
	 * Starts or stops app-side collection without sending the realtime command, then reports
	 * success, so cb must be non-null. notCallNox makes setConnState treat every state as 65, and
	 * it makes the next quaryDeviceWorkModel skip its query; that call or realtimeAction clears
	 * it.
	 */
	public void realtimeActionNotCallNox(boolean isBegin, final SleepCallBack cb){
		if(isBegin){
			initLabel();
			TraceLog.LogAction((short)2001,111);				
			setCollectState((byte)1, false) ;
			appDeviceServerImpi.getAppRealTimeServer().setCallBack(appRealTimeCB);
			appDeviceServerImpi.getAppRealTimeServer().startSleep(false);
		}else{
			appDeviceServerImpi.getAppRealTimeServer().stopSleep(false);
			setCollectState((byte)0, false) ;
		}
		notCallNox = true;
		cb.sleepCallBack(0,"");
	}
	
	@Override
	public void quaryDeviceWorkModel(SleepCallBack cb) {
		// Consumes the flag once, and in that case cb is not called.
		if(notCallNox){
			notCallNox = false;
		}else{
			super.quaryDeviceWorkModel(cb);
		}
	}
	
	/**
	 * On begin, only a successful inherited start hooks appRealTimeCB and starts app collection;
	 * cb is always called, so it must be non-null. The stop branch checks cb for null because
	 * onAppExit passes null.
	 */
	@Override
	public void realtimeAction(boolean isBegin, final SleepCallBack cb) {
		notCallNox = false;
		if(isBegin){
				initLabel();
				SleepCallBack sleepCB = new SleepCallBack(){
					@Override
					public void sleepCallBack(int res, Object obj) {
						if(res == 0){
							TraceLog.LogAction((short)2001,111);				
							setCollectState((byte)1, false) ;
							appDeviceServerImpi.getAppRealTimeServer().setCallBack(appRealTimeCB);
							appDeviceServerImpi.getAppRealTimeServer().startSleep(false);						
						}
						cb.sleepCallBack(res, obj);
					}					
				};
				super.realtimeAction(isBegin, sleepCB);
		}else{
			getUpCount = 0;	
				// One callback serves both the inherited stop and the upload-notice ack, so
				// getUpCount tells them apart. At 1 it stops collection, then either sends the
				// notice with this callback or finishes; at 2 it is the ack and finishes. Non-zero
				// results pass straight on.
				final SleepCallBack getUpCallBack = new SleepCallBack(){
					@Override
					public void sleepCallBack(int res, Object obj) {
						if(res == 0){
							
							getUpCount += 1;
							
							if(getUpCount == 1){
							appDeviceServerImpi.getAppRealTimeServer().stopSleep(false);
							setCollectState((byte)0, false) ;
							int size = appDeviceServerImpi.getAppRealTimeServer().getSleepCount();
							
							// Upload runs only when both userInfo and its nox record are present.
							if (size > 0 && GlobalInfo.userInfo != null && GlobalInfo.userInfo.nox != null){
								notifyServerDownEnvrioment(GlobalInfo.userInfo.nox.deviceId, (short)2, 
											 GlobalInfo.userInfo.userId, appDeviceServerImpi.getAppRealTimeServer().getStartTime(), 
											 size,this);
									}else if(cb != null){
								cb.sleepCallBack(0, obj);
							}
								
							}else if(getUpCount == 2 && cb != null){
								cb.sleepCallBack(res, obj);
							}
							
						}else if(cb != null){
							cb.sleepCallBack(res, obj);
						}
						
					}
					
				};
				super.realtimeAction(isBegin, getUpCallBack);

			}		
	}
	
	@Override
	public void onAppExit() {
		super.onAppExit();	
		realtimeAction(false, null);
	}
	
	/**
	 * Sends message 67 with a 30-byte body (11*2+8): bytes 0-1 type, 2-15 device id, 16-17 device
	 * type, 18-21 user id, 22-25 start time, 26-29 sample count. It returns without sending when
	 * changeSocketIsNotLive(cb) is true, and the ack reaches cb through notifyAck.
	 * Str2Byte(deviceID) must give at least 14 bytes or the copy throws.
	 */
	public void notifyServerDownEnvrioment(String deviceID, short device, int userId, int startTime, int count, SleepCallBack cb){
		if(changeSocketIsNotLive(cb)){
			return; 
		}
		
			byte[] bytesData = new byte[11*2+8];
			int nIndex = 0;
			
			//消息类型	2
			System.arraycopy(ByteUtils.short2byte((short)67), 0, bytesData, nIndex, 2);
			nIndex+=2;
			//设备ID	14
			System.arraycopy(ByteUtils.Str2Byte(deviceID), 0, bytesData, nIndex, 14);
			nIndex+=14;
			//设备类型	2
			System.arraycopy(ByteUtils.short2byte(device), 0, bytesData, nIndex, 2);
			nIndex+=2;
			//用户ID	4
			System.arraycopy(ByteUtils.int2byte(userId), 0, bytesData, nIndex, 4);
			nIndex+=4;
			//开始时间	4
			System.arraycopy(ByteUtils.int2byte(startTime), 0, bytesData, nIndex, 4);
			nIndex+=4;
			//数据个数	4
			System.arraycopy(ByteUtils.int2byte(count), 0, bytesData, nIndex, 4);
			nIndex+=4;
		
			socket.putMsg2Server(bytesData, (short)256, (short)67 , (byte)(1), notifyAck(cb));
	}
	
	@Override
	public void downHistory(final int startTime, final int endTime,
			final SleepCallBack callBack) {
		
		// Runs on a new thread after waiting 15 × 500 ms = 7.5 s; an interrupt only cuts one sleep
		// short. callBack is called on this thread.
		new Thread(){
			public void run() {
				for(int i=0; i < 15; i++) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Before the helper service binds, or after it disconnects, there is no real-time
				// server and no local data.
				AppRealtimeServer realTimeServer = appDeviceServerImpi.getAppRealTimeServer();
				System.out.println("得到的数据个数："+(realTimeServer == null ? 0 : realTimeServer.getSleepCount()));
				
				if( realTimeServer != null && realTimeServer.getSleepCount() > 0){
					
					// Environment data is fetched from the session start time minus 1 to plus 1.
					// If the detail or its temperature is missing, the analysis gets null
					// environment arrays.
					HistoryDataServer historyServer = new HistoryDataServer();
					Detail detail= historyServer.downHistoryEnvrionmentData(appDeviceServerImpi.getAppRealTimeServer().getStartTime()-1, appDeviceServerImpi.getAppRealTimeServer().getStartTime()+1, 1, 1);
					int count = 0;
					if(appDeviceServerImpi.getAppRealTimeServer() != null){
						Algorithm_OUT_ACT sleepRes = appDeviceServerImpi.getAppRealTimeServer().getSleepResult();
						if(sleepRes != null){
							// The reported count is 1 when a sleep result was analysed and 0
							// otherwise, not the number of samples.
							count = 1;
							ClientAnalyzeData analyzeData = new ClientAnalyzeData();
							if (detail != null && detail.geteTemp() != null)
							{
								analyzeData.analyzeAppRealData(appDeviceServerImpi.getAppRealTimeServer().getStartTime(),SleepApplication.getScreenManager().getCurrentUserMemberID(), "", sleepRes, detail.geteTemp(), detail.geteHumidity(), detail.geteNoise(), detail.geteLight());
							}else{
								analyzeData.analyzeAppRealData(appDeviceServerImpi.getAppRealTimeServer().getStartTime(),SleepApplication.getScreenManager().getCurrentUserMemberID(), "", sleepRes, null, null, null, null);
							}
						}
					}
					
					if(callBack != null){						
						callBack.sleepCallBack(0, count);
					}
			}else{
				if(callBack != null){						
					callBack.sleepCallBack(0, 0);
				}
			}
			};
		}.start();
	}
	
	@Override
	public void setConnState(byte ConnState, boolean needCB) {
		
		if(notCallNox){
			ConnState = 65;
		}
		
		// While app-side collection runs, only state 65 reaches the callback; other states are
		// recorded without one, whatever needCB is.
		if(appDeviceServerImpi != null && appDeviceServerImpi.getAppRealTimeServer() != null && getCollectState() == 1){
			if(ConnState != 65){
				super.setConnState(ConnState, false);
			}else{
				super.setConnState(ConnState, true);
			}
			
		}else{
			super.setConnState(ConnState, needCB);
		}
	}
	@Override
	public void getDeviceVersion(String deviceId, SleepCallBack callBack) {
		super.getDeviceVersion(deviceId, callBack);
	}

	
}
