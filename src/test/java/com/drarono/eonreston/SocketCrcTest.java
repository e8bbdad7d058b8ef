/*
 * Tests SleepSocket against a loopback ServerSocket that plays the server, reading and writing raw
 * frames by hand. One test answers a request with a corrupted reply and then a good one, and
 * checks that only the good one reaches the callback. The other queues a message that splits into
 * seven frames before connecting, and checks that all seven arrive and rejoin into the original
 * bytes.
 */
package com.drarono.eonreston;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.renledex.socket.ByteUtils;
import com.renledex.socket.ConnConfig;
import com.renledex.socket.PackageUtils;
import com.renledex.socket.SleepSocket;
import com.renledex.socket.SocketCallBack;
import com.renledex.socket.bean.FrameBean;

import java.io.ByteArrayOutputStream;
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
		// A backlog of one and port 0 give a free loopback port for the single accept below.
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
		// A request with empty content is 23 bytes on the wire, and the loop keeps reading until
		// all 23 have arrived.
		byte[] req = new byte[23];
		for (int n = 0; n < req.length;) {
			n += in.read(req, n, req.length - n);
		}
		assertEquals(serial, ByteUtils.byte2short(req, 11));
		Thread.sleep(100);
		byte[] bad = reply(serial, (byte) 1);
		// Changes one byte that sits four bytes before the four-byte end marker, leaving the
		// frame's length and marker intact.
		bad[bad.length - 8]++;
		OutputStream out = s.getOutputStream();
		out.write(bad);
		// Sent straight after the altered reply with the same serial, so the first callback shows
		// which of the two was accepted.
		out.write(reply(serial, (byte) 2));
		out.flush();
		// The reply content is {0, 0, value}, so index 2 is 2 only if the good reply came through.
		byte[] got = replies.poll(5, TimeUnit.SECONDS);
		assertEquals(2, got[2]);
		// An empty queue after a further 500 ms shows the altered reply was not delivered late or
		// counted as a second reply.
		assertEquals(null, replies.poll(500, TimeUnit.MILLISECONDS));
		socket.closeConnLong((byte) 2);
		s.close();
		peer.close();
	}

	@Test
	public void messageOfMoreFramesThanFiveIsSentWhole() throws Exception {
		// six end markers cut the message into seven frames, queued before the writer starts
		byte[] marker = ConnConfig.endWith.getBytes();
		// Ten-byte blocks with a marker at offsets 3, 13, ..., 53 give six markers in 60 bytes.
		byte[] msg = new byte[6 * 10];
		for (int i = 0; i < 6; i++) {
			System.arraycopy(marker, 0, msg, i * 10 + 3, marker.length);
		}
		SleepSocket socket = new SleepSocket();
		socket.putMsg2Server(msg, (short) 804, (short) 804, (byte) 2);
		ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		socket.createSocket("127.0.0.1", peer.getLocalPort());
		Socket s = peer.accept();
		// A read timeout of five seconds makes a missing frame fail the test instead of blocking
		// it.
		s.setSoTimeout(5000);
		InputStream in = s.getInputStream();
		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		// each frame ends at its end marker
		for (int frames = 0; frames < 7;) {
			wire.write(in.read());
			byte[] w = wire.toByteArray();
			// A frame is complete once the last four bytes read equal the end marker.
			if (w.length >= 4 && new String(w, w.length - 4, 4, "US-ASCII").equals(ConnConfig.endWith)) {
				FrameBean frame = PackageUtils.byte2Package(w);
				// Every frame must carry the total count of 7.
				assertEquals(7, frame.getFrameCount());
				joined.write(frame.getMsgContent());
				wire.reset();
				frames++;
			}
		}
		// The joined contents must equal the message byte for byte, in order.
		assertArrayEquals(msg, joined.toByteArray());
		socket.closeConnLong((byte) 2);
		s.close();
		peer.close();
	}

	/** A response frame to the request with this serial: result 0 and one byte. */
	private static byte[] reply(short serial, byte value) {
		FrameBean bean = new FrameBean();
		bean.setType((byte) 3);
		bean.setFrameCount((short) 1);
		bean.setFrameXuhao(serial);
		bean.setMsgType((short) 1031);
		// Two zero bytes for the result, then the value read back by the first test.
		bean.setMsgContent(new byte[] {0, 0, value});
		return FrameBean.FrameBean2Byte(bean);
	}
}
