/*
 * Asks a server for the address of a long-lived connection. The constructor opens the socket
 * first, then `getSleepSocketAddres` sends a 15-byte query made of an online flag byte and the
 * device id bytes. When the reply's 2-byte result is 0, it reads a four-byte IPv4 address and a
 * port into `SleepConfig`. It then reports the outcome through `SleepCallBack` and closes the
 * connection.
 */
package com.drarono.eonreston.server.impl;

import com.drarono.eonreston.config.SleepConfig;
import com.drarono.eonreston.server.SleepCallBack;
import com.drarono.eonreston.utils.SleepLog;
import com.renledex.socket.ByteUtils;
import com.renledex.socket.SleepSocket;
import com.renledex.socket.SocketCallBack;
import com.renledex.socket.bean.FrameBean;

import java.io.IOException;

public class CreatSocketServer {  
   
	/**
	 * Message type code sent with the address query.
	 */
	private short QuerySocketAdd = (short) 0x0404;
	private SleepSocket socket;

	public CreatSocketServer(String webIP, int webPort) throws IOException {
		socket = new SleepSocket();
		socket.createSocket(webIP, webPort);
	}

	public void getSleepSocketAddres(byte online, final String deviceid,
			final SleepCallBack cb) {
		// One flag byte leaves room for 14 device id bytes. A longer id makes `arraycopy` throw
		// `IndexOutOfBoundsException`, and a shorter one leaves the trailing bytes at zero.
		byte[] msg = new byte[15];
		msg[0] = online;
		byte[] deviceidBytes = deviceid.getBytes();
		System.arraycopy(deviceidBytes, 0, msg, 1, deviceidBytes.length);
		socket.putMsg2Server(msg, QuerySocketAdd, (short) 0, (byte) 2, new SocketCallBack() {

			public void callBack(FrameBean frame) {
				// A null frame is treated as a timeout and reported as code -1.
				if (frame == null) {
					cb.sleepCallBack(-1, "登陆超时");
					socket.closeConnLong((byte) 2);
					return;
				}
				int i = 0;
				short result = ByteUtils.byte2short(frame.getMsgContent(), i);
				i += 2;
				if (result == 0) {
					// Masking with `0xFF` turns a signed byte into 0–255, so byte -64 becomes 192.
					int v1 = 0xFF & frame.getMsgContent()[i++];
					int v2 = 0xFF & frame.getMsgContent()[i++];
					int v3 = 0xFF & frame.getMsgContent()[i++];
					int v4 = 0xFF & frame.getMsgContent()[i++];
					StringBuffer sb = new StringBuffer();
					sb.append(v1).append(".");
					sb.append(v2).append(".");
					sb.append(v3).append(".");
					sb.append(v4);
					SleepConfig.Long_SOCKETADRESS = sb.toString();
					// The port follows the address at offset 6 of the reply.
					SleepConfig.Long_SOCKETPORT = ByteUtils.byte2short(frame
							.getMsgContent(), i);
					cb.sleepCallBack(0, "");
					SleepLog.e(CreatSocketServer.class, "SleepConfig.Long_SOCKETADRESS："
							+ SleepConfig.Long_SOCKETADRESS
							+ ",SleepConfig.Long_SOCKETPORT"
							+ SleepConfig.Long_SOCKETPORT);
				} else {
					cb.sleepCallBack(result, "");
				}
				// The connection is closed after both success and non-zero results.
				socket.closeConnLong((byte) 2);
			}
		});
	}
}
