/*
 * Gathers numeric codes used by the socket and device code: device types, message and notice codes
 * for alarms, lights, music, data collection and firmware, login results, a timeout and an end
 * marker. They are plain constants with no grouping type, and some values repeat. A code can
 * therefore only be read correctly together with the field it was meant for.
 */
package com.renledex.socket;

public class ConnConfig {

	/**
	 * 安卓手机终端端下线
	 */
	public static final short PhoneDownLine=1;
	/**
	 * 安卓手机上线
	 */
	public static final short PhoneOnLine = 0;
	//设备类型声明
	
	/**
	 * phone设备类型
	 */
	public static final short Device_Phone=0;
	/**
	 * 蓝牙睡眠帽一代设备类型
	 */
	public static final short Device_RestOn_Z1=1;
	
	/**
	 * 蓝牙睡眠帽双人绑定设备
	 */
	public static final byte Device_RestOn_Z2=9;
	
	/**
	 * These four device types are byte constants, unlike the short device types above. Their
	 * values 5 to 8 sit next to Device_RestOn_Z2 at 9.
	 */
	public static final byte DEVICE_TYPE_WIFIREST_DOUBLE=8;
	public static final byte DEVICE_TYPE_WIFIREST_SIMPLE=6;
	public static final byte DEVICE_TYPE_BLEREST_SIMPLE=5;
	public static final byte DEVICE_TYPE_BLEREST_DOUBLE=7;
	
	/**
	 * 枕头设备类型
	 */
	public static final short Device_Pro=2;
	/**
	 * 枕头设备类型
	 */
	public static final short Device_Pillow=3;
	/**
	 * WIFI睡眠帽设备类型
	 */
	public static final short Device_RestOn_wifi=4;
	
	//调光比例，内容为音乐的WAVID，该包为主动推送
	public static final short VoiceRegulation=49;
	
	//调光比例，内容为光的1-255比例值，该包为主动推送
	public static final short LightRegulation=48;
	//服务器下发开启光器信号协议。
	public static final short OpenNoxLight=2;
	//服务器下发关闭光敏器信号协议
	public static final short offNoxLight=3;
	//服务器下发初始化的闹钟时间
	public static final short saveAlarmConfig=768;
    //移除闹钟配置	
	public static final short RemoveAlartConfig = 800;
	
	//闹钟开启时间
	public static final short AlartBeginRing=4;
	
	//闹钟关闭时间
	public static final short AlartEndRing=5;
	
	//获取闹钟配置信息
	public static final short GetAlarmConfigs=769;
	
	//保存助眠配置模式信息
	public static final short SaveSleepHelperConfig=770;
	
	//获取当前助眠器的状态
	public static final short SleepHelperState=1029;
	
	//设置自动采集状态
	public static final short SetAutoCollet=802;
	
	//获取自动采集状态
	public static final short GetAutoCollet=803;
	
	//夜间模式设置
	public static final short DayModelSet=804;
	
	//夜间定时闹钟指令
	public static final short ClockSleepSet=806;
	
	//获取时间闹钟开启时间
	public static final short ClockSleepGet=807;
	
	//查询手机与norn的连接状态
	public static final short QueryStateOnLine=1025;
	//查询采集状态
	public static final short GetCollectState=1026;
	
	//查询reston剩余电量
	public static final short QuaryRestonPower=1027;
	
	//查询RESTON的工作模式
	public static final short QuaryDeviceWorkModel = 1031;
	
	//讯闹报警状态查询
	public static final short AlartStateQuery=1033;
	//开始收集数据
	public static final short BeginCollectRealTime=9;
	//停止收集数据
	public static final short StopCollectRealTime=10;
	//开始数据查看
	public static final short BeginSeeRealTime=7;
	//停止数据查看
	public static final short StopSeeRealTime=8;
	//心跳包
	public static final short HEARTPACKAGE = 0;
	//登陆成功
	public static final short SUCCESS = 0;
	//登陆失败
	public static final short FAIL = 256;
	//非法请求
	public static final short NOTICEMSGSTATE = 256;
	/**
	 * 512 is twice NOTICEMSGSTATE. Above, HEARTPACKAGE and SUCCESS share 0, and FAIL and
	 * NOTICEMSGSTATE share 256, so those codes cannot be told apart by number alone.
	 */
	public static final short LOGINMSGSTATE = 512;
	//消息通知：设备固件升级	
	public static final short DeviceUpdateNotice = 0x0020; // 32
	//消息查询：查询固件信息	
	public static final short DeviceUpdateInfo = 0x0204; // 516
	//消息通知：设备固件升级通知	
	public static final short DeviceUpdateInfoNotice = 0x0021; // 33
	//返回上次晚上睡眠状态
	public static final short ServerHadSleepData = 0x0022;
	
	/**
	 * Because this is stored as a short, the value cannot exceed 32767.
	 */
	public static final short ConnTimeOut = 6000;//socket请求超时
	
	/**
	 * 0x0202 is 514, between LOGINMSGSTATE at 512 and DeviceUpdateInfo at 516.
	 */
	public static final short NoxSysQuery = 0x0202;
	
	/**
	 * 0x0032 is 50, which follows LightRegulation at 48 and VoiceRegulation at 49. The codes from
	 * here through 0x003a run 50 to 58.
	 */
	public static final short PlayMusic = 0x0032;// 播放音乐消息 
	
	public static final short StopPlayMusic = 0x0033;// 停止音乐消息 
	
	public static final short adjustLightOver=0x0034;//调节光亮完毕消息
	
	public static final short notifyAlarmClock=0x0035;//通知做闹钟
	
	public static final short notifyAlarmClockOver=0x0036;//闹钟结束通知
	
	public static final short ActionSleepHelper=0x0037;//助眠状态，开始动作
	
	public static final short SetSleepBegin=0x0038;//开启睡眠
	
	public static final short SetSleepHelpEnd=0x0039;//睡眠助手结束
	
	public static final short LightColorSetNotifice=0x003a;//灯光颜色设置
	
	/**
	 * 0x000B and 0x000C are 11 and 12.
	 */
	public static final short LowPowerNotifice=0x000B;
	
	public static final short ClearLowPowerNotifice=0x000C;
	
	/**
	 * 0x0043 to 0x0045 are 67 to 69, right after DeviceNetWorkNotice at 0x0042 (66).
	 */
	public static final short NoticeEromentDownlaod=0x0043;//家族环境模式更新
	
	public static final short NoxMusicLoadInform=0x0044;//远程更新音乐
	
	public static final short NoxMusicLoadStatusGet=0x0045;//获取远程音乐下载状况
	
	/**
	 * This field is not final, unlike the others, so other code can reassign it at run time.
	 */
	public static String endWith="$_@-";

	
	/**
	 * 0x0506 is 1286.
	 */
	public static final short RawDataPost=0x0506;
	
	/**
	 * 0x000F and 0x0010 are 15 and 16.
	 */
	public static final short LookRawData=0x000F;
	public static final short StopLookRawData=0x0010;
	public static final short DeviceNetWorkNotice=0x0042;
	/**
	 * A byte target code, paired with TARGET_Alart below it.
	 */
	public final static byte TARGET_SleepHelp = 1;
	//闹钟到达状态
	public static final byte TARGET_Alart = 2;
	
}
