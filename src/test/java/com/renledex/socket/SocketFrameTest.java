/*
 * Checks PackageUtils and FrameBean framing. One frame on a set channel must carry every number
 * little-endian at fixed offsets, a CRC32 eight bytes from the end and the end marker last, and
 * read back into the same fields. A message holding the marker at any offset must be cut into
 * frames whose first marker match, found with a 4-byte sliding window, is each frame's last byte,
 * and whose contents join back into the message.
 */
package com.renledex.socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.renledex.socket.bean.FrameBean;
import com.renledex.socket.bean.MyQueue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

import org.junit.After;
import org.junit.Test;

/**
 * A socket frame built by PackageUtils and FrameBean reads back whole, every number in ByteUtils' one byte order, and
 * a message holding the frame end marker is cut into frames that SleepSocket's reader sees end only at their ends.
 */
public class SocketFrameTest {

	/**
	 * gallery is static on PackageUtils, so it is cleared after each test to keep one test's
	 * channel out of another.
	 */
	@After
	public void clearChannel() {
		PackageUtils.clearGallery();
	}

	@Test
	public void frameReadsBackInOneByteOrder() {
		// the channel the login response gave; a Nox alarm notice as LightAndRODeviceServer.notifyAlarmClock builds it
		PackageUtils.gallery = 0x01020304;
		long alarmIndex = 0x1122334455667788L;
		byte[] msg = new byte[10];
		// The 10-byte message is a short of 53 followed by the 8-byte alarm index.
		System.arraycopy(ByteUtils.short2byte((short) 53), 0, msg, 0, 2);
		System.arraycopy(ByteUtils.long2byte(alarmIndex), 0, msg, 2, 8);
		List<FrameBean> frames = PackageUtils.createPackage(msg, (short) 0x0100, PackageUtils.POST, (short) 0x0a0b);
		assertEquals(1, frames.size());
		byte[] wire = FrameBean.FrameBean2Byte(frames.get(0));

		// little-endian on the wire: the channel at 2, the frame number at 11, the message type at 13
		assertArrayEquals(new byte[] { 4, 3, 2, 1 }, Arrays.copyOfRange(wire, 2, 6));
		assertArrayEquals(new byte[] { 0x0b, 0x0a }, Arrays.copyOfRange(wire, 11, 13));
		assertArrayEquals(new byte[] { 0x00, 0x01 }, Arrays.copyOfRange(wire, 13, 15));
		// SleepSocket's reader: the CRC32 of what precedes it, 8 bytes from the end, then the end marker
		CRC32 crc = new CRC32();
		crc.update(wire, 0, wire.length - 8);
		// getValue returns the CRC as an unsigned long, so it is cast to int to compare with the 4
		// bytes read back.
		assertEquals((int) crc.getValue(), ByteUtils.byte2Int(wire, wire.length - 8));
		assertEquals(ConnConfig.endWith, new String(wire, wire.length - 4, 4, StandardCharsets.US_ASCII));

		FrameBean got = PackageUtils.byte2Package(wire);
		assertEquals(0x01020304, got.getGallery());
		assertEquals(PackageUtils.POST, got.getType());
		assertEquals(1, got.getFrameCount());
		assertEquals(0, got.getFrameNum());
		assertEquals(0x0a0b, got.getFrameXuhao());
		assertEquals(0x0100, got.getMsgType());
		assertArrayEquals(msg, got.getMsgContent());
		// the content's numbers read back in the same order, the long low half first
		assertEquals(53, ByteUtils.byte2short(got.getMsgContent(), 0));
		// long2byte writes the low 32 bits first: bytes 2–5 hold 0x55667788 and bytes 6–9 hold
		// 0x11223344.
		assertEquals(0x55667788, ByteUtils.byte2Int(got.getMsgContent(), 2));
		assertEquals(0x11223344, ByteUtils.byte2Int(got.getMsgContent(), 6));
	}

	@Test
	public void markerInsideTheMessageNeverEndsAFrameEarly() {
		byte[] marker = ConnConfig.endWith.getBytes();
		// The marker is 4 bytes, so it is placed at each offset from 0 to 8 of a 12-byte message.
		for (int at = 0; at + marker.length <= 12; at++) {
			byte[] msg = new byte[12];
			System.arraycopy(marker, 0, msg, at, marker.length);
			List<FrameBean> frames = PackageUtils.createPackage(msg, (short) 0x0100, PackageUtils.POST, (short) 1);
			ByteArrayOutputStream joined = new ByteArrayOutputStream();
			for (FrameBean frame : frames) {
				byte[] wire = FrameBean.FrameBean2Byte(frame);
				// the end detection of SleepSocket's read loop
				MyQueue window = new MyQueue(4);
				int end = -1;
				for (int i = 0; i < wire.length && end < 0; i++) {
					window.write(wire[i]);
					if (window.TryToMatchEnd()) {
						end = i;
					}
				}
				// The first match must be the frame's last byte. An earlier match would end the
				// frame early.
				assertEquals("marker at " + at, wire.length - 1, end);
				byte[] content = PackageUtils.byte2Package(wire).getMsgContent();
				joined.write(content, 0, content.length);
			}
			// Joining each frame's content in order must give back the original message exactly.
			assertArrayEquals("marker at " + at, msg, joined.toByteArray());
		}
	}
}
