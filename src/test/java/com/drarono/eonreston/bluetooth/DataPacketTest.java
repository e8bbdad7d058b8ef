/*
 * Round-trips the BLE codec. loginRequest builds a login packet with two 4-byte int fields and
 * fills its head. wire keeps the buffer up to the head's length. DataPacket.check and parseBuffer
 * then rebuild every field. A flipped byte must fail a check: one in the body fails the packet
 * CRC32 only, one in the head fails the head check.
 */
package com.drarono.eonreston.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

/** The BLE packet codec: a packet built as BleHelper sends it parses back whole, and a corrupted byte fails its check. */
public class DataPacketTest {

	/**
	 * Exactly 13 bytes. copyOf pads with zeros if the string is shorter.
	 */
	private static final byte[] DEVICE_ID = Arrays.copyOf("R1-0123456789".getBytes(), 13);

	/** A login request built as BleHelper.login and BleHelper.request build it. */
	private static DataPacket loginRequest() {
		DataPacket.StructureDesc desc = new DataPacket.StructureDesc(new DataPacket.StructureDesc.FieldDesc[] {
				new DataPacket.StructureDesc.FieldDesc(DataPacket.LoginType.LOGIN_MEMBER_ID, (byte) 4),
				new DataPacket.StructureDesc.FieldDesc(DataPacket.LoginType.LOGIN_TIMEZONE, (byte) 4) });
		DataPacket.MsgLoginRequest req = new DataPacket.MsgLoginRequest(DEVICE_ID, 1700000000, desc,
				new Object[] { Integer.valueOf(123456), Integer.valueOf(-5 * 3600) });
		DataPacket p = new DataPacket();
		p.msg = new DataPacket.PacketBody(DataPacket.PacketMsgType.MSG_LOGIN, DataPacket.getSenquence(), req);
		// Fills the head as a request. The sequence numbers come from DataPacket's counters, so
		// the test compares them with the sent packet rather than with fixed values.
		p.fill(DataPacket.PacketType.FA_REQUEST, DataPacket.getPackSenquence());
		return p;
	}

	/** The bytes BleHelper writes: the buffer up to the length in the head. */
	private static byte[] wire(DataPacket p) {
		// The head's length is a 16-bit field, masked to read it unsigned.
		return Arrays.copyOf(p.buffer.array(), p.head.length & 0xffff);
	}

	/** The head check of BleHelper.onNotify. */
	private static boolean headOk(byte[] frame) {
		// The head is parsed from its first SIZE bytes alone, as it arrives before the rest.
		return new DataPacket.PacketHead().parse(Arrays.copyOf(frame, DataPacket.PacketHead.SIZE));
	}

	@Test
	public void requestParsesBackWhole() {
		DataPacket sent = loginRequest();
		byte[] frame = wire(sent);
		// head 8, type and sequence 3, id 13, time 4, two field descriptors 5, two ints 8, CRC32 4
		assertEquals(45, frame.length);
		assertEquals(DataPacket.PacketHead.PRECODE_0, frame[0]);
		assertEquals(DataPacket.PacketHead.PRECODE_1, frame[1]);
		assertEquals("length big-endian", frame.length, (frame[2] & 0xff) << 8 | frame[3] & 0xff);
		assertTrue(headOk(frame));

		ByteBuffer buffer = ByteBuffer.wrap(frame);
		assertTrue(DataPacket.check(buffer));
		// A fresh packet is filled from the bytes, independent of the one that was sent.
		DataPacket got = new DataPacket(0);
		assertNotNull(got.parseBuffer(buffer));
		assertEquals(DataPacket.PacketType.FA_REQUEST, got.head.type);
		assertEquals(sent.head.senquence, got.head.senquence);
		assertEquals(DataPacket.PacketMsgType.MSG_LOGIN, got.msg.type);
		assertEquals(sent.msg.senquence, got.msg.senquence);
		DataPacket.MsgLoginRequest req = (DataPacket.MsgLoginRequest) got.msg.content;
		assertArrayEquals(DEVICE_ID, req.deviceId);
		assertEquals(1700000000, req.timestamp);
		assertArrayEquals(new Object[] { Integer.valueOf(123456), Integer.valueOf(-5 * 3600) }, req.values);
	}

	@Test
	public void corruptedByteFailsTheCheck() {
		byte[] frame = wire(loginRequest());
		byte[] body = frame.clone();
		// Byte 20 lies in the device id, which runs from 11 to 23 after the 8-byte head and 3
		// bytes of type and sequence. Only the packet CRC32 covers it.
		body[20] ^= 0x01;
		assertTrue("the head is untouched", headOk(body));
		assertFalse("CRC32 of the packet", DataPacket.check(ByteBuffer.wrap(body)));
		byte[] head = frame.clone();
		// Byte 5 lies inside the 8-byte head.
		head[5] ^= 0x01;
		assertFalse("CRC8 of the head", headOk(head));
	}
}
