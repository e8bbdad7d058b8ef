/*
 * Describes one outgoing protocol frame and turns it into bytes. FrameBean2Byte writes the header
 * fields in a fixed order, then the message body, then a CRC32 over everything written so far, and
 * ends with the ConnConfig.endWith bytes. The source byte comes from the static FromCode, which
 * all frames share and which is set through setFromCode; the per-instance from field is not used.
 * A static counter hands out serial numbers through createNewSerialCode.
 */
package com.renledex.socket.bean;

import com.renledex.socket.ByteUtils;
import com.renledex.socket.ConnConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

public class FrameBean {

    public static final byte NoxCode = 0x00;
    public static final byte WifiRestOn = 0x01;
    public static final byte WifiBedSimple = 0x02;
    public static final byte WifiBedDouble = 0x03;

    /**
     * One counter is shared by every instance and is changed only through createNewSerialCode.
     */
    private static short SerialCode=0;
    public static byte FromCode = 1;
    public static void setFromCode(byte connNetCode)
    {
        // The low bit is always 1, and connNetCode is shifted up into bit 3 and above. For
        // example, connNetCode 2 gives 1 | 16 = 17. Casting to byte drops any bits above bit 7.
        FromCode= (byte) (1|connNetCode<<3);
        System.out.println( "connNetCode:"+connNetCode+",FromCode:"+FromCode);
    }

    public static short createNewSerialCode()
    {
        // Incrementing past 32767 wraps to -32768, which is reset to 0, so the returned values run
        // 1..32767, then 0, 1, and so on.
        SerialCode++;
        if (SerialCode<0){
            SerialCode=0;
        }
        return SerialCode;
    }
    private byte versonCode;
    private byte from;
    private int gallery;
    private byte type;
    private short frameCount;
    private short frameNum;
    private short frameXuhao;
    private short msgType;
    private byte[] msgContent;


    /**
     * msgContent must be set, because a null body throws NullPointerException here.
     */
    public int getPakcageSize() {
        // content plus fixed header, CRC and framing bytes
        return 2+msgContent.length+15+2+4;
    }

    public static byte[] FrameBean2Byte(FrameBean bean) {
        List<Byte> bbList = new ArrayList<>();
        bbList.add(bean.versonCode);
        // The static FromCode is written here, so a value passed to setFrom never reaches the
        // serialized frame.
        bbList.add(FromCode);
        System.out.println("\u8f6c\u6210byte\u7c7b\u578b:"+FromCode);
        addInt2List(bean.gallery, bbList);
        bbList.add(bean.type);
        addShort2List(bean.frameCount, bbList);
        addShort2List(bean.frameNum, bbList);
        addShort2List(bean.getFrameXuhao(), bbList);
        addShort2List(bean.msgType, bbList);
        for (int i = 0; i < bean.msgContent.length; i++) {
            byte b = bean.msgContent[i];
            bbList.add(b);
        }

        // The CRC covers only the header and body, because it is computed before the CRC itself
        // and the end marker are appended.
        CRC32 crc = new CRC32();
        byte[] bb = new byte[bbList.size()];
        for (int i = 0; i < bb.length; i++) {
            bb[i] = bbList.get(i);
        }
        crc.update(bb);
        // getValue returns the unsigned 32-bit CRC inside a long; masking and casting keep the
        // same 32 bits as an int, which can be negative.
        int c = (int) (crc.getValue() & 0xffffffffL);
        addInt2List(c, bbList);
        // getBytes() with no argument uses the platform default charset to encode the marker.
        byte[] ends = ConnConfig.endWith.getBytes();
        for (int i = 0; i < ends.length; i++) {
            bbList.add(ends[i]);
        }
        byte[] pacg = new byte[bbList.size()];
        for (int i = 0; i < pacg.length; i++) {
            pacg[i] = bbList.get(i);
        }
        return pacg;
    }


    /**
     * The byte count and byte order come from ByteUtils.int2byte; its bytes are appended in the
     * order it returns them.
     */
    public static void addInt2List(int source, List<Byte> to) {
        byte[] bb = ByteUtils.int2byte(source);
        for (int i = 0; i < bb.length; i++) {
            to.add(bb[i]);
        }
    }

    public static void addShort2List(short souce, List<Byte> to) {
        byte[] bb = ByteUtils.short2byte(souce);
        for (int i = 0; i < bb.length; i++) {
            to.add(bb[i]);
        }
    }

    public byte getVersonCode() {
        return versonCode;
    }

    public void setVersonCode(byte versonCode) {
        this.versonCode = versonCode;
    }

    public byte getFrom() {
        return from;
    }

    public void setFrom(byte from) {
        this.from = from;
    }

    public int getGallery() {
        return gallery;
    }

    public void setGallery(int gallery) {
        this.gallery = gallery;
    }

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public short getFrameCount() {
        return frameCount;
    }

    public void setFrameCount(short frameCount) {
        this.frameCount = frameCount;
    }

    public short getFrameNum() {
        return frameNum;
    }

    public void setFrameNum(short frameNum) {
        this.frameNum = frameNum;
    }

    public short getFrameXuhao() {
        return frameXuhao;
    }

    public void setFrameXuhao(short frameXuhao) {
        this.frameXuhao = frameXuhao;
    }

    public short getMsgType() {
        return msgType;
    }

    public void setMsgType(short msgType) {
        this.msgType = msgType;
    }

    public byte[] getMsgContent() {
        return msgContent;
    }

    public void setMsgContent(byte[] msgContent) {
        this.msgContent = msgContent;
    }
}
