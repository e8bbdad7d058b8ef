/*
 * Keeps a fixed-size circular byte buffer that is compared with the ConnConfig.endWith terminator.
 * write appends bytes until isFull reports true. TryToMatchEnd then compares the buffer, read from
 * begin, with the terminator bytes, and on a mismatch it drops one byte through read so that a
 * later write can shift in a new one.
 */
package com.renledex.socket.bean;

import com.renledex.socket.ConnConfig;

public class MyQueue {

    private int size;//该队列数组的最大长度
    private byte[] data;//存放数据的数组
    private byte[] endValues;
    private int begin;//开始
    private int end;//结尾游标

    public MyQueue(int size) {
        this.size = size;
        this.data = new byte[size];//创建一个大小为size的字节数组用于存放数据
        endValues=ConnConfig.endWith.getBytes();
    }

    /**
     * 获取数组的最大长度
     */
    private int getSize() {
        return data == null ? 0 : data.length;
    }

    /**
     * 判断是否为空
     */
    private boolean isEmpty() {
        return begin == end;
    }

    /**
     * 判断是否已经满了
     */
    public boolean isFull() {
        return ((end + 1) % getSize()) == begin;
    }

    /**
     * 清空数据
     */
    public void clear() {
        this.begin = this.end = 0;
    }


    /**
     * 读取
     */
    public int read() {
        int resBt;
        if (isEmpty()) {
            // 0xffff lies outside 0..255, which lets a caller tell an empty queue from any real
            // byte.
            resBt = 0xffff;
        } else {
            byte tempBt = data[begin];
            begin = (begin + 1) % (getSize());
            // Masking returns the stored byte as an unsigned value from 0 to 255.
            resBt = tempBt & 0xff;
        }
        return resBt;
    }

    private byte get(int i) {
        return data[(begin + i) % getSize()];
    }

    /**
     * 写入
     */
    public boolean write(byte val) {
        if (isFull()) {
            // A full queue rejects the byte instead of overwriting the oldest one.
            return false;
        }
        data[(++end) % getSize()] = val;
        return true;
    }

    /**
     *
     * @return 队列已满且内容与结束符匹配时返回true
     */
    public boolean TryToMatchEnd(){
        if (!isFull()){
            return false;
        }
        // The loop walks size positions and indexes endValues with the same i, so endValues must
        // hold at least size bytes.
        for (int i=0;i<size;i++){
            if (get(i)!=endValues[i]){
                // Dropping the oldest byte on a mismatch leaves the queue no longer full, so the
                // next write can add a byte and the comparison can run again.
                read();
                return false;
            }
        }
        return true;
    }

}
