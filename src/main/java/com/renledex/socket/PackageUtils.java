/*
 * Decodes incoming frames and builds outgoing ones for a socket protocol. byte2Package turns raw
 * bytes into a FrameBean using a fixed 15-byte header. parse then routes the frame by type to the
 * ACK, POST or RESPONSE handler, and each handler picks a case by message type and passes results
 * to whichever listeners or callback lists are registered. createPackage goes the other way,
 * cutting a payload into FrameBeans that share one serial number. The static gallery value is
 * shared by every instance: the constructor and a login response write it, and each outgoing frame
 * carries it.
 */
package com.renledex.socket;

import android.util.Log;

import com.renledex.socket.bean.FrameBean;
import com.renledex.socket.bean.MyQueue;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PackageUtils {
    /**
     * Frame-type codes read from byte 6 of the header and matched in parse; REQUEST has no branch
     * there, so such frames get no handling.
     */
    public static final byte ACK = 0 ;
    public static final byte POST = 1;
    public static final byte REQUEST = 2;
    public static final byte RESPONSE = 3;
    /**
     * Channel number stamped on each frame built by createPackage. Because it is static, all
     * instances share it, and the last write wins, whether from the constructor, clearGallery or a
     * 0x0200 response.
     */
    public static int gallery = 0;
    public static void clearGallery() {
        gallery = 0;
    }

    private SocketCallBack updateDeviceCb;//收到服务器下发的下载更新信息
    public void setUpdateDeviceCb(SocketCallBack updateDeviceCb) {
        this.updateDeviceCb = updateDeviceCb;
    }
    public SocketCallBack getUpdateDeviceCb() {
        return updateDeviceCb;
    }


    private OnServerGetDataListener onGetDataLis;
    public void setOnServerGetDataListener(OnServerGetDataListener onGetDataLis) {
        this.onGetDataLis = onGetDataLis;
    }
    /**
     * Receives the int total carried by a 0x0100 post whose subtype is 0x22.
     */
    public interface OnServerGetDataListener{
        void onGetData(int data);
    }
    private OnParseData parseData;
    public void setOnParseData(OnParseData parseData) {
        this.parseData = parseData;
    }
    public interface OnParseData{
        /**
         * Gives the record length for 0x500 posts in place of the default 20; a negative value
         * makes parsePost skip the records.
         */
        int realtTimeBytes();
    }
    /**
     * Callbacks for 0x0100 posts with an unlisted subtype and for post message types with no case
     * of their own; null entries are pruned while dispatching.
     */
    public List<SocketCallBack> otherPostCB;//服务器post

    /**
     * Creates the list on first use and skips a callback already present (judged by equals), so
     * each one is called once per frame.
     */
    public void addOtherCB(SocketCallBack cb){
        if (otherPostCB==null){
            otherPostCB = new ArrayList<>();
        }
        if (!otherPostCB.contains(cb)){
            otherPostCB.add(cb);
        }
    }
    /**
     * cb must not be null, because its hashCode is logged before anything else.
     */
    public void removeOtherCb(SocketCallBack cb){
        SocketLog.e("PackageUtils","removeOtherCb"+cb.hashCode());
        if (otherPostCB!=null){
            if (otherPostCB.contains(cb)){
                SocketLog.e("PackageUtils","removeOtherCb111"+cb.hashCode());
                otherPostCB.remove(cb);
            }
        }
    }

    private PackageUtils.onLongConnLoginLis loginLis;

    public void setOnLongConnLoginLis(PackageUtils.onLongConnLoginLis loginLis){
        this.loginLis = loginLis;
    }
    /**
     * Receives the outcome of a 0x0200 response.
     */
    public interface onLongConnLoginLis{
        void loginResult(boolean success, String msg);
    }

    private OnNotifyDataListener onNotifyDataLis;
    public void setOnNotifyDataLis(OnNotifyDataListener onNotifyDataLis) {
        this.onNotifyDataLis = onNotifyDataLis;
    }
    /**
     * Receives 0x0100 posts with an unlisted subtype, ahead of the otherPostCB list.
     */
    public interface OnNotifyDataListener{
        void onNotify(FrameBean recDt);
    }
 private CacheCommUtils cacheUtils;

    /**
     * Receives 0x0506 posts unchanged.
     */
    private SocketCallBack rawDataCb;

    public void setRawDataCb(SocketCallBack rawDataCb) {
        this.rawDataCb = rawDataCb;
    }

    /**
     * Writes the static gallery, so creating another instance changes the channel stamped on
     * frames built through any instance.
     */
    public PackageUtils(int gallery,CacheCommUtils cacheUtils){
        PackageUtils.gallery = gallery;
        this.cacheUtils = cacheUtils;
    }

    /**
     * 设备上下线通知
     */
    private List<SocketCallBack> statePost;

    /**
     * Same lazy creation and duplicate check as addOtherCB; these callbacks receive every 0x0401
     * post.
     */
    public void addPostDeviceStateOnline(SocketCallBack cb) {
        if(statePost == null) {
            statePost = new ArrayList<SocketCallBack>();
        }
        if (!statePost.contains(cb)) {
            statePost.add(cb);
        }
    }

    public void removePostDeviceStateOnline(SocketCallBack cb) {
        if(statePost != null)
            statePost.remove(cb);
    }

    /**
     * 将获取到的字节流解析并处理，分为ACK，POST，REQUEST，RESPONSE
     * @param recDt
     */
    public void parse(FrameBean recDt){
        byte type = recDt.getType();
        // Any type other than ACK, POST or RESPONSE falls through with no action.
        switch (type){
            case ACK: parseACK(recDt);break;
            case POST: parsePost(recDt);break;
            case RESPONSE: parseRsponse(recDt);break;
        }
    }

    /**
     * 解析服务器发过来的response消息
     * @param recDt
     */
    private void parseRsponse(FrameBean recDt) {
        //1,先获取消息的消息类型
        short msgState = recDt.getMsgType();

        switch (msgState){
            case 0x0200:
                // The gallery from the login response replaces the shared static value, so frames
                // built afterwards carry it.
                gallery= recDt.getGallery();
                System.out.println("通道号："+gallery);
                if(loginLis!=null){
                    SocketLog.e("login:","设备登陆结果："+(int)ByteUtils.byte2short(recDt.getMsgContent(),0));
                    // A first content short of 0 means success; any other value reports failure,
                    // and both outcomes carry an empty message.
                    if (ByteUtils.byte2short(recDt.getMsgContent(),0)==0) {
                        loginLis.loginResult(true, "");
                    } else
                        loginLis.loginResult(false, "");
                }
                break;
        }

    }

    /**
     * 解析服务器上行数据
     * @param recDt
     */
    public void parsePost(FrameBean recDt) {
        short msgState = recDt.getMsgType();
        int start = 0;
        byte[] content = recDt.getMsgContent();
        switch (msgState){
            case 0x0100:
                // The subtype needs two bytes; shorter content is dropped without calling any
                // listener.
                if (content == null || content.length < 2) {
                    break;
                }
                //拿出消息类型
                short msgContentType = ByteUtils.byte2short(content,0);
                SocketLog.e("msgContentType","msgContentType:"+msgContentType);
                switch (msgContentType){
                    case 0x21://获取服务器升级信息
                        SocketLog.e("msgContentType","升级信息收到了:");
                        if(updateDeviceCb != null){
                            updateDeviceCb.callBack(recDt);
                        }
                        break;
                    case 0x22://数据总量
                        // Needs 6 bytes: 2 for the subtype plus 4 for the int total read at offset
                        // 2.
                        if(onGetDataLis != null && content.length >= 6){
                            SocketLog.e("onGetDataLis","数据得到："+String.valueOf(ByteUtils.byte2Int(content,2)));
                            onGetDataLis.onGetData(ByteUtils.byte2Int(content,2));
                        }
                        break;
                    default:
                        if(onNotifyDataLis!= null){
                            onNotifyDataLis.onNotify(recDt);
                        }
                        if(otherPostCB != null){
                            // Removing a null entry shifts later entries left, so i steps back to
                            // avoid skipping the next callback.
                            for (int i = 0; i < otherPostCB.size(); i++) {
                                SocketCallBack callBack = otherPostCB.get(i);
                                if(callBack == null){
                                    otherPostCB.remove(i);
                                    i--;
                                }else{
                                    callBack.callBack(recDt);
                                }
                            }
                        }
                        break;

                }
                break;
            //处理实时数据
            case 0x500: {
                if (content == null || content.length < 16) {
                    break;
                }
                // Layout: a 13-byte id at offset 0, byte 13 skipped, the type short at 14, one
                // extra byte for types 4, 6 and 8, then a record count and the records.
                String deviceId = new String(content,start,13);
                start+=14;
                short deviceType = ByteUtils.byte2short(content,start);
                start+=2;
                //这几类设备多一个字节
                if (deviceType == 6||deviceType == 8||deviceType == 4){
                    start++;
                }
                if (start >= content.length) {
                    break;
                }
                // dataNum is a signed byte, so a count above 127 reads as negative and the loop
                // delivers no record.
                byte dataNum = content[start++];
                int bytesLen = 20;
                if(parseData != null){
                    bytesLen = parseData.realtTimeBytes();
                }
                if (bytesLen < 0) {
                    break;
                }
                // Example with 20-byte records, type 1 and a count of 2: the count sits at 16, and
                // the records span 17–36 and 37–56, so content needs 57 bytes. Shorter content
                // ends the loop after the last whole record.
                for (int i = 0; i < dataNum && start + bytesLen <= content.length; i++) {
                    byte[] realTimeBytes = new byte[bytesLen];
                    System.arraycopy(content,start,realTimeBytes,0,realTimeBytes.length);
                    start += bytesLen;
                    if(onGetRealLis != null){
                        onGetRealLis.onRealTime(realTimeBytes,deviceId,deviceType);
                    }
                }
                break;
            }
            case 0x0401:
                Log.e("PackageUtils","收到服务器post的上下线通知"+recDt.getFrameXuhao());
                // Here the id takes 14 bytes and the state byte sits at 16, so at least 17 bytes
                // are needed.
                if(recDt != null && content != null && content.length >= 17){
                    String deviceId = new String(recDt.getMsgContent(),start,14);
                    start+=14;
                    short deviceType = ByteUtils.byte2short(recDt.getMsgContent(),start);
                    start+=2;
                    byte state =  recDt.getMsgContent()[start];
                    // For a device of type 2 with a state other than 1, the update callback gets a
                    // bare FrameBean with message type -1 rather than the received frame.
                    if(state != 1){
                        if(deviceType==2 && updateDeviceCb!= null) {
                            FrameBean fb = new FrameBean();
                            fb.setMsgType((short) -1);
                            updateDeviceCb.callBack(fb);
                        }
                    }
                }
                // Every state callback receives the frame, even when the content was too short for
                // the check above.
                if(statePost != null){
                    for (int i = 0; i < statePost.size(); i++) {
                        SocketCallBack callBack = statePost.get(i);
                        if(callBack == null){
                            statePost.remove(i);
                            i--;
                        }else{
                            callBack.callBack(recDt);

                        }
                    }
                }
                break;
            case 0x45: {
                //处理Nox加载状态
                if (content == null || content.length < 16) {
                    break;
                }
                String deviceId = new String(content, start, 13);
                start += 14;
                short deviceType = ByteUtils.byte2short(content, start);
                start += 2;
                // The four status bytes follow the type short at offset 16, so content needs at
                // least 20 bytes.
                if (onGetNoxLoadStatusListener != null && content.length >= start + 4) {
                    byte[] loadStatus = new byte[4];
                    System.arraycopy(content, start, loadStatus, 0, loadStatus.length);
                    onGetNoxLoadStatusListener.onNoxLoadStatus(loadStatus, deviceId, deviceType);

                }
                break;
            }
            case 0x0506:
                if(rawDataCb != null){
                    rawDataCb.callBack(recDt);
                }
                break;
            default:
                Log.e("PackageUtils","收到服务器post的消息："+recDt.getMsgType());
                if(otherPostCB != null){
                    for (int i = 0; i < otherPostCB.size(); i++) {
                        SocketCallBack callBack = otherPostCB.get(i);
                        if(callBack == null){
                            otherPostCB.remove(i);
                            i--;
                        }else{
                            callBack.callBack(recDt);
                        }
                    }
                }
                break;


        }
    }


    /**
     * 根据字节数据生成数据包对象。
     *
     * @param bPack
     * @return
     */
    public static FrameBean byte2Package(byte[] bPack) {
        // Header: byte 0 version, 1 from, 2–5 gallery, 6 type, 7–8 frame count, 9–10 frame number,
        // 11–12 serial, 13–14 message type. bPack must hold these 15 bytes.
        FrameBean frameBean = new FrameBean();
        frameBean.setVersonCode(bPack[0]);
        frameBean.setFrom(bPack[1]);
        frameBean.setGallery(ByteUtils.byte2Int(bPack, 2));
        frameBean.setType(bPack[6]);
        frameBean.setFrameCount(ByteUtils.byte2short(bPack, 7));
        frameBean.setFrameNum(ByteUtils.byte2short(bPack, 9));
        frameBean.setFrameXuhao(ByteUtils.byte2short(bPack, 11));
        frameBean.setMsgType(ByteUtils.byte2short(bPack, 13));

        // The payload starts at byte 15 and excludes the last 8 bytes. For example, a 30-byte
        // packet yields 7 content bytes (15–21), and any packet under 23 bytes yields an empty
        // array.
        byte[] msgContent = new byte[Math.max(0, bPack.length - 15 - 8)];
        for (int i = 0; i < msgContent.length; i++) {
            msgContent[i] = bPack[i + 15];
        }

        frameBean.setMsgContent(msgContent);
        return frameBean;
    }

    /**
     * 对发送的数据进行拆包，如果数据过长，会被拆分成几段来发送
     *
     * @param msg	要发送的数据的字节数组
     * @param msgType	发送数据的具体类型
     * @param mType	发送数据的类型，4种
     * @return	返回数据包的对象:FrameBean的List
     */
    public static List<FrameBean> createPackage(byte[] msg, short msgType, byte mType) {
        // One fresh serial is drawn per message, so all of its fragments share it.
        short frameXuhao = FrameBean.createNewSerialCode();
        return createPackage(msg, msgType, mType, frameXuhao);
    }
    /**
     * 对发送的数据进行拆包，如果数据过长，会被拆分成几段来发送
     *
     * @param msg msg	要发送的数据的字节数组
     * @param msgType msgType	发送数据的具体类型
     * @param mType mType	发送数据的类型，4种
     * @return	返回数据包的对象:FrameBean的List
     */
    public static List<FrameBean> createPackage(byte[] msg, short msgType, byte mType, short frameXuhao){
        List<ByteBuffer> temp = new ArrayList<>();
        MyQueue queue = new MyQueue(4);
        List<Integer> tempIntArr = new ArrayList<>();
        // A 4-byte sliding window scans msg for an end marker. On a match, i-2 is recorded as a
        // cut point and the window is cleared, so matches never overlap. Otherwise TryToMatchEnd
        // drops the oldest byte so the window keeps sliding.
        for (int i = 0; i < msg.length; i++) {
            boolean write = queue.write(msg[i]);
            if(!write){
                Log.e("PackageUtil","createPackage is wrong");
            }
            if(queue.isFull()){
                if(queue.TryToMatchEnd()){
                    // The segment ends just before index i-2. A match completing at i=9 cuts at 7,
                    // so msg[0..6] becomes one segment and the next segment starts at 7.
                    tempIntArr.add(i-2);//一次cp数据结束
                    queue.clear();
                }
            }
        }
        ByteBuffer bBuffer = null;
        int start = 0;
        int end = 0;
        for (int i = 0; i < tempIntArr.size(); i++) {
            end = tempIntArr.get(i);
            // The window must refill after each clear, so cut points rise by at least 4 and the
            // first is at least 1; end - start is therefore always positive.
            bBuffer = ByteBuffer.allocate(end - start);
            ((Buffer) bBuffer).position(0);
            bBuffer.put(msg, start, end - start);
            temp.add(bBuffer);
            start = end;
        }
        // The last cut is at most msg.length-3, so any non-empty msg gets a tail segment here;
        // only an empty msg leaves temp empty.
        if (start < msg.length) {
            bBuffer = ByteBuffer.allocateDirect(msg.length - start);
            ((Buffer) bBuffer).position(0);
            bBuffer.put(msg, start, msg.length - start);
            temp.add(bBuffer);
        }
        List<FrameBean> results = new ArrayList<FrameBean>();
        if (temp.size() > 0) {
            // Frame count equals the number of segments and frame numbers run from 0; from is 1,
            // version is 0, and the gallery is the current static value.
            for (short i = 0; i < temp.size(); i++) {
                FrameBean frameBean = new FrameBean();
                frameBean.setFrameXuhao(frameXuhao);
                frameBean.setFrameCount((short) temp.size());
                frameBean.setFrameNum(i);
                frameBean.setFrom((byte) 1);
                frameBean.setGallery(gallery);
                // limit() equals the segment length because each buffer was filled to capacity;
                // flip then rewinds the position to 0 so get() reads from the start.
                byte[] content = new byte[temp.get(i).limit()];
                ((Buffer) temp.get(i)).flip();
                for (int j = 0; j < content.length; j++) {
                    content[j] = temp.get(i).get();
                }
                frameBean.setMsgContent(content);
                frameBean.setMsgType(msgType);
                frameBean.setType(mType);
                frameBean.setVersonCode((byte) 0);
                results.add(frameBean);
            }
        } else {
            // Reached only for an empty msg: a single frame numbered 0 of 1 with empty content.
            FrameBean frameBean = new FrameBean();
            short frameXuhao1 = frameXuhao;
            frameBean.setFrameXuhao(frameXuhao1);
            frameBean.setFrameCount((short) 1);
            frameBean.setFrameNum((short) 0);
            byte from = (byte) 1;
            frameBean.setFrom(from);
            frameBean.setGallery(gallery);
            byte[] content = new byte[0];
            frameBean.setMsgContent(content);
            frameBean.setMsgType(msgType);
            frameBean.setType(mType);
            frameBean.setVersonCode((byte) 0);

            results.add(frameBean);
        }

        return results;
    }



    /**
     * 解析回复消息的具体功能类型
     * @param recDt
     */
    public void parseACK(FrameBean recDt) {
        //1,先获取消息的消息类型
        short msgState = recDt.getMsgType();
        // Only acknowledgements with message type 0x0100 are handled.
        if (msgState != 0x0100){
            return;
        }
        //2,通过消息类型取出对应的缓存的数据,看看是否有对应发送过的数据
        CacheCommUtils.CacheBean cache = cacheUtils.getCache(recDt.getFrameXuhao());

        // The cache entry stored under this frame's serial holds the notice code of the request
        // being acknowledged; codes 0–5 select a listener call, and any other code is ignored.
        short noticeCode= cache.getNoticeCode();
        switch (noticeCode){
            // In every case, the first content short is passed on as the device type.
            case 0:
                SocketLog.e("phoneOnline",""+ByteUtils.byte2short(recDt.getMsgContent(),0));
                if(onPhoneAckLis != null){
                    onPhoneAckLis.onPhoneResult(true, ByteUtils.byte2short(recDt.getMsgContent(),0),"");
                }
                break;
            case 1:
                if(onPhoneAckLis != null){
                    onPhoneAckLis.onPhoneResult(false, ByteUtils.byte2short(recDt.getMsgContent(),0),"");
                }
                SocketLog.e("phonedownline",""+ByteUtils.byte2short(recDt.getMsgContent(),0));
                break;
            case 2:
                if(onSeeRealTimeLis != null){
                    onSeeRealTimeLis.beginSeeRealTime(ByteUtils.byte2short(recDt.getMsgContent(),0));
                }
                SocketLog.e("seeRealTime","查看实时数据："+ByteUtils.byte2short(recDt.getMsgContent(),0));
                break;
            case 3:
                if(onSeeRealTimeLis != null){
                    onSeeRealTimeLis.endSeeRealTime(ByteUtils.byte2short(recDt.getMsgContent(),0));
                }
                SocketLog.e("seeRealTime","结束查看实时数据："+ByteUtils.byte2short(recDt.getMsgContent(),0));
                break;
            case 4:
                if(onCollectACKLis != null){
                    onCollectACKLis.startCollACK(ByteUtils.byte2short(recDt.getMsgContent(),0));
                }
                SocketLog.e("collectRealTime","开始采集："+ByteUtils.byte2short(recDt.getMsgContent(),0));
                break;
            case 5:
                if(onCollectACKLis != null){
                    onCollectACKLis.endCokkACK(ByteUtils.byte2short(recDt.getMsgContent(),0));
                }
                SocketLog.e("collectRealTime","结束采集："+ByteUtils.byte2short(recDt.getMsgContent(),0));
                break;
        }
    }
    /**
     * Codes 0 and 1 in parseACK call this listener with success true and false respectively.
     */
    private OnPhoneStateListener onPhoneAckLis;
    public void setOnPhoneAckLis(OnPhoneStateListener onPhoneAckLis) {
        this.onPhoneAckLis = onPhoneAckLis;
    }
    public interface OnPhoneStateListener{
        void onPhoneResult(boolean success,short deviceType, String msg);
    }
    private OnCollectACKListener onCollectACKLis;
    public void setOnCollectAckLis(OnCollectACKListener onCollectACKLis){
        this.onCollectACKLis = onCollectACKLis;
    }
    /**
     * Called by parseACK for codes 4 (start) and 5 (end).
     */
    public interface OnCollectACKListener{
        void startCollACK(short deviceType);
        void endCokkACK(short deviceType);
    }

    /**
     * Gets each fixed-length record of a 0x500 post, together with its device id and type.
     */
    private OnGetRealTimeListener onGetRealLis;
    public void setOnGetRealLis(OnGetRealTimeListener onGetRealLis){
        this.onGetRealLis = onGetRealLis;
    }
    public interface OnGetRealTimeListener{
        void onRealTime(byte[] bytes,String deviceId,short deviceType);
    }
    /**
     * Gets the four status bytes of a 0x45 post, together with the device id and type.
     */
    private OnGetNoxLoadStatusListener onGetNoxLoadStatusListener;

    public void setOnGetNoxLoadStatusListener(OnGetNoxLoadStatusListener onGetNoxLoadStatusListener) {
        this.onGetNoxLoadStatusListener = onGetNoxLoadStatusListener;
    }

    public interface OnGetNoxLoadStatusListener{
        void onNoxLoadStatus(byte[] bytes,String deviceId,short deviceType);
    }
    private OnSeeRealTimeListener onSeeRealTimeLis;
    public void SetSeeRealTimeACKLis(OnSeeRealTimeListener lis){
        this.onSeeRealTimeLis = lis;
    }
    /**
     * Called by parseACK for codes 2 (begin) and 3 (end).
     */
    public interface OnSeeRealTimeListener{
        void beginSeeRealTime(short deviceType);
        void endSeeRealTime(short deviceType);
    }
}
