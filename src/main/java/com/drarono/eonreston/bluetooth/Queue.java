/*
 * Keeps bytes in a fixed-size circular buffer: write stores at rear, read removes from front, and
 * both wrap modulo the array length. One slot always stays empty so that full and empty can be
 * told apart, which means a Queue(n) holds at most n - 1 bytes.
 */
package com.drarono.eonreston.bluetooth;

public class Queue {
    public byte[] data;
    public int rear, front;
    public Queue(int n) {
        data = new byte[n];
        rear = front = 0;
    }
    /**
     * Returns the array capacity, not the number of stored bytes.
     */
    public int size() {
        return data != null ? data.length : 0;
    }
    public void clear() {
        rear = front = 0;

        int size = this.size();
        for(int i = 0; i < size; i++) {
            data[i] = 0;
        }
    }
    public boolean full() {
        return ((rear + 1) % size() == front);
    }
    public boolean empty() {
        return (rear == front);
    }
    public byte get(int index) {
        return data[(front + index) % size()];
    }
    public int read() {
        // 0xffff marks an empty queue; a stored byte comes back masked to 0..255, so the two
        // values never collide.
        int ret = 0xffff;
        if (!empty()) {
            ret = data[front];
            front = (front + 1) % size();
            ret &= 0xff;
        }
        return ret;
    }
    public void write(byte ch) {
        if (!full()) {
            data[rear] = ch;
            rear = (rear + 1) % size();
        }
    }
}
