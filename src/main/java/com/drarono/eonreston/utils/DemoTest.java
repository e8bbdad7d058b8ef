/*
 * Produces bounded readings for a demo device. Temperature and humidity follow the change since
 * the previous input and stay within 25–30 and 60–70. Noise and light take random steps within
 * 55–85 and 90–120. The previous temperature and humidity inputs are kept in static fields shared
 * by all callers.
 */
package com.drarono.eonreston.utils;

import java.util.Random;

/**
 * 设备Demo版随机数
 * 
 */

public class DemoTest {
	static byte last_temp = 26;
	static byte last_humi = 60;

	public static byte TempToChang(byte temp) {
		byte tmp_temp = temp;
		if (tmp_temp <= 25) {
			tmp_temp = 25;
		}
		if (tmp_temp >= 30) {
			tmp_temp = 30;
		}
		// The raw change since the last input is added to the clamped value; with last 26 and
		// input 27, the clamp gives 27, the step is 1, and the result is 28.
		int chang = (byte) (temp - last_temp);
		tmp_temp += chang;
		if (tmp_temp <= 25) {
			tmp_temp = 25;
		}
		if (tmp_temp >= 30) {
			tmp_temp = 30;
		}
		// Stores the raw input, not the clamped result, as the base for the next step.
		last_temp = temp;
		return tmp_temp;

	}

	public static byte HumiToChang(byte humi) {
		byte tmp_humi = humi;
		if (tmp_humi <= 60) {
			tmp_humi = 60;
		}
		if (tmp_humi >= 70) {
			tmp_humi = 70;
		}
		int chang = humi - last_humi;
		tmp_humi += chang;
		if (tmp_humi <= 60) {
			tmp_humi = 60;
		}
		if (tmp_humi >= 70) {
			tmp_humi = 70;
		}
		last_humi = humi;
		return tmp_humi;

	}

	public static byte NoiseToChang(byte noise) {
		byte tmp_noise = noise;
		if (tmp_noise <= 55) {
			tmp_noise = 55;
		}
		if (tmp_noise >= 85) {
			tmp_noise = 85;
		}
		// A random sign times 0..9 gives a step from -9 to 9.
		int number = new Random().nextInt(2);// 产生0或1
		int i = 1;
		if (number == 0) {
			i = -1;
		}
		int chang = new Random().nextInt(10) * i;
		tmp_noise += chang;
		if (tmp_noise <= 55) {
			tmp_noise = 55;
		}
		if (tmp_noise >= 85) {
			tmp_noise = 85;
		}
		return tmp_noise;

	}

	public static short LightToChang(short light) {
		short tmp_light = light;
		// Readings above 120 are returned unchanged; only values of 120 or below are clamped to
		// 90–120 and jittered.
		if (tmp_light <= 120) {
			if (tmp_light <= 90) {
				tmp_light = 90;
			}
			if (tmp_light >= 120) {
				tmp_light = 120;
			}
			int number = new Random().nextInt(2);// 产生0或1
			int i = 1;
			if (number == 0) {
				i = -1;
			}
			int chang = new Random().nextInt(10) * i;
			tmp_light += chang;
			if (tmp_light <= 90) {
				tmp_light = 90;
			}
			if (tmp_light >= 120) {
				tmp_light = 120;
			}
		}
		return tmp_light;
	}
}
