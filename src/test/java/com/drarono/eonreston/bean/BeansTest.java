/*
 * Two bean round trips. A fully set UserInfo is turned into JSON with getJsonString and read back
 * through JsonParser.parseUserInfo, field by field. A hand-built little-endian record is read
 * through RealTimeBean.byte2RealTimeBean to check each field's offset and signedness.
 */
package com.drarono.eonreston.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.drarono.eonreston.utils.JsonParser;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The beans that carry data across the app: the saved user, and one live record of the socket push. */
@RunWith(RobolectricTestRunner.class)
public class BeansTest {

	@Test
	public void savedUserReadsBack() throws Exception {
		UserInfo user = new UserInfo();
		user.userId = 4711;
		user.email = "ann@example.com";
		user.nickname = "Ann";
		user.remarkname = "Mum";
		user.gender = 2;
		user.height = 168;
		user.weight = 61;
		user.birthday = "1980-04-02";
		user.mobile = "5550100";
		user.picUrl = "http://photos.example/4711.png";
		user.bleDevice = new RestOn();
		user.bleDevice.deviceId = "R1-0123456789";

		// as Login2Activity saves the user and LoginHelper.loginOffLine reads it back
		UserInfo got = JsonParser.parseUserInfo(new JSONObject(user.getJsonString()));
		assertEquals(user.userId, got.userId);
		assertEquals(user.email, got.email);
		assertEquals(user.nickname, got.nickname);
		// getDisplayName returns the remark name when one is set, not the nickname.
		assertEquals("Mum", got.getDisplayName());
		assertEquals(user.gender, got.gender);
		assertEquals(user.height, got.height);
		assertEquals(user.weight, got.weight);
		assertEquals(user.birthday, got.birthday);
		assertEquals(user.mobile, got.mobile);
		assertEquals(user.picUrl, got.picUrl);
		// The device keeps its RestOn type through the JSON, not just its id.
		assertTrue(got.bleDevice instanceof RestOn);
		assertEquals("R1-0123456789", got.bleDevice.deviceId);
		// A field never set stays null after the round trip.
		assertNull(got.nox);
	}

	@Test
	public void liveRecordReadsItsFields() {
		// a Nox record laid out as the RealTimeBean class comment says, little-endian
		ByteBuffer rec = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
		// Layout written: int at 0, device state as a short at 4, status at 6, heart rate at 7,
		// breath rate at 8, temperature as a short at 9. The next line adds humidity at 11, noise
		// at 12 and light as a short at 13. That makes 15 bytes, and the rest of the 20 stay zero.
		rec.putInt(1700000000).putShort((short) 2).put((byte) 1).put((byte) 200).put((byte) 0xff);
		rec.putShort((short) -250).put((byte) 45).put((byte) 130).putShort((short) 40000);

		RealTimeBean bean = RealTimeBean.byte2RealTimeBean(rec.array());
		assertEquals(2, bean.getDeviceState());
		assertEquals(1, bean.getStatus());
		assertEquals(200, bean.getHeartRate());
		// 0xff reads back as 255, so the breath byte is read unsigned.
		assertEquals(0xff, bean.getBreathRate());
		// -250 reads back as -2.5, so the temperature is a signed short in hundredths.
		assertEquals(-2.5f, bean.geteTemp(), 0.001f);
		assertEquals(45, bean.geteWet());
		assertEquals(130, bean.geteNoise());
		// 40000 exceeds Short.MAX_VALUE, so light is read as an unsigned short.
		assertEquals(40000, bean.geteLight());
	}
}
