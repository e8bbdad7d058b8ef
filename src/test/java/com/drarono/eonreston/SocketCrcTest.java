/*
 * Checks that SleepSocket drops a reply whose CRC does not match. A loopback ServerSocket acts as
 * the peer and reads the 23-byte request, which carries the serial. It then writes two replies to
 * that serial: the first with one CRC byte altered, the second intact. The callback pushes each
 * delivered content into a queue, so exactly one delivery, holding value 2, shows the bad frame
 * never reached the callback.
 */
package com.drarono.eonreston;

import static org.junit.Assert.assertEquals;

import com.renledex.socket.ByteUtils;
import com.renledex.socket.SleepSocket;
import com.renledex.socket.SocketCallBack;
import com.renledex.socket.bean.FrameBean;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The long socket's frames as SleepSocket reads them. */
@RunWith(RobolectricTestRunner.class)
public class SocketCrcTest {

	@Test
	public void replyWithBadCrcIsDropped() throws Exception {
		// Port 0 lets the system pick a free port on the loopback address, with a backlog of one.
		ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		SleepSocket socket = new SleepSocket();
		socket.createSocket("127.0.0.1", peer.getLocalPort());
		Socket s = peer.accept();
		final BlockingQueue<byte[]> replies = new ArrayBlockingQueue<byte[]>(4);
		short serial = socket.putMsg2Server(new byte[0], (short) 1031, (short) 0, (byte) 2, new SocketCallBack() {
			@Override
			public void callBack(FrameBean bean) {
				replies.add(bean.getMsgContent());
			}
		});
		// the request arrives: its serial at 11
		InputStream in = s.getInputStream();
		byte[] req = new byte[23];
		// read may return fewer bytes than asked for, so the loop repeats until all 23 request
		// bytes are in.
		for (int n = 0; n < req.length;) {
			n += in.read(req, n, req.length - n);
		}
		assertEquals(serial, ByteUtils.byte2short(req, 11));
		Thread.sleep(100);
		byte[] bad = reply(serial, (byte) 1);
		// Eight bytes from the end is the first byte of the CRC32 field, which sits before the
		// 4-byte end marker. Incrementing it breaks the check while the frame keeps its length and
		// end.
		bad[bad.length - 8]++;
		OutputStream out = s.getOutputStream();
		out.write(bad);
		out.write(reply(serial, (byte) 2));
		out.flush();
		byte[] got = replies.poll(5, TimeUnit.SECONDS);
		// Index 2 is the value byte of the reply's content {0, 0, value}.
		assertEquals(2, got[2]);
		// No second delivery may follow within 500 ms.
		assertEquals(null, replies.poll(500, TimeUnit.MILLISECONDS));
		socket.closeConnLong((byte) 2);
		s.close();
		peer.close();
	}

	/** A response frame to the request with this serial: result 0 and one byte. */
	private static byte[] reply(short serial, byte value) {
		// Builds a frame of type 3, the only frame of its message, carrying the request's serial
		// as its frame number and the request's message type 1031.
		FrameBean bean = new FrameBean();
		bean.setType((byte) 3);
		bean.setFrameCount((short) 1);
		bean.setFrameXuhao(serial);
		bean.setMsgType((short) 1031);
		bean.setMsgContent(new byte[] {0, 0, value});
		return FrameBean.FrameBean2Byte(bean);
	}
}
