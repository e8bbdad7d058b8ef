/*
 * Stateless text helpers that share precompiled patterns and formats. The validators return false
 * for null and, except checkPwd, trim surrounding spaces first. ip2ByteArray1 relies on checkIP to
 * guarantee four numeric parts before parsing. int2byte and byteArray2int use the same
 * least-significant-first byte order, so each undoes the other.
 */
package com.drarono.eonreston.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Text helpers: number and date formats, input checks, file names from URLs, IPv4 addresses and
 * little-endian int/byte conversions.
 */
public class StringUtil {

	/** Two ASCII digits with a leading zero: 7 gives "07" (callers parse the text back). */
	public static final DecimalFormat DF_2 = new DecimalFormat("00", DecimalFormatSymbols.getInstance(Locale.US));

	/** Day stamp, used to name daily log files: "20151107". */
	public static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd", Locale.US);

	/** Full time stamp: "2015-11-07 23:05:09". */
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

	/**
	 * Local part of letters, digits and ._%+-, then an @ and domain labels separated by dots,
	 * ending in a top-level label of at least two letters.
	 */
	private static final Pattern EMAIL = Pattern
			.compile("^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9\\-]+(\\.[A-Za-z0-9\\-]+)*\\.[A-Za-z]{2,}$");

	/** Password rule: 6 to 20 visible ASCII characters (letters, digits, symbols; no spaces). */
	private static final Pattern PASSWORD = Pattern.compile("^[\\x21-\\x7E]{6,20}$");

	/** Phone number: 7 to 15 digits (the E.164 maximum), optionally led by '+'. */
	private static final Pattern PHONE = Pattern.compile("^\\+?[0-9]{7,15}$");

	private static final Pattern IPV4 = Pattern
			.compile("^((25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])\\.){3}(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])$");

	public static boolean validateEmail(String email) {
		return email != null && EMAIL.matcher(email.trim()).matches();
	}

	/**
	 * Not trimmed, unlike the other checks: a leading or trailing space makes the password
	 * invalid, because a space is below the allowed range starting at 0x21.
	 */
	public static boolean checkPwd(String pwd) {
		return pwd != null && PASSWORD.matcher(pwd).matches();
	}

	public static boolean validatePhoneNumber(String phone) {
		return phone != null && PHONE.matcher(phone.trim()).matches();
	}

	/** Weight in kg as plain digits, so that the text can be parsed back with Integer.valueOf. */
	public static String formatWeight(int weight) {
		return String.valueOf(weight);
	}

	/** Last path segment of a URL, without query or fragment: ".../music/rain.mp3?v=2" gives "rain.mp3". */
	public static String getFileNameFromUrl(String url) {
		if (url == null) {
			return null;
		}
		String path = url;
		// The query is cut first, then the fragment: "a/b.mp3#x?y" becomes "a/b.mp3#x" and then
		// "a/b.mp3".
		int cut = path.indexOf('?');
		if (cut >= 0) {
			path = path.substring(0, cut);
		}
		cut = path.indexOf('#');
		if (cut >= 0) {
			path = path.substring(0, cut);
		}
		// lastIndexOf gives -1 when there is no '/', so adding 1 returns the whole path; a path
		// ending in '/' gives an empty string.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * Dotted text of an IPv4 address held as Android does (WifiInfo.getIpAddress, DhcpInfo): the
	 * first byte of the address in the low byte of the int.
	 */
	public static String int2IP(int ip) {
		return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >>> 24) & 0xFF);
	}

	/** True for a dotted-quad IPv4 address such as "192.168.1.10". */
	public static boolean checkIP(String ip) {
		return ip != null && IPV4.matcher(ip.trim()).matches();
	}

	/**
	 * The 4 bytes of a dotted-quad address in written order ("192.168.1.10" gives C0 A8 01 0A).
	 * Always 4 bytes: an empty or invalid text gives 0.0.0.0.
	 */
	public static byte[] ip2ByteArray1(String ip) {
		byte[] bytes = new byte[4];
		if (!checkIP(ip)) {
			return bytes;
		}
		// checkIP has already proved four numeric parts between 0 and 255, so parseInt cannot
		// throw; the cast stores 192 as the byte -64 (0xC0).
		String[] parts = ip.trim().split("\\.");
		for (int i = 0; i < 4; i++) {
			bytes[i] = (byte) Integer.parseInt(parts[i]);
		}
		return bytes;
	}

	/** The 4 bytes of value, least significant first. */
	public static byte[] int2byte(int value) {
		byte[] bytes = new byte[4];
		for (int i = 0; i < 4; i++) {
			// Example: 0x12345678 gives the bytes 78 56 34 12.
			bytes[i] = (byte) (value >> (8 * i));
		}
		return bytes;
	}

	/** Inverse of int2byte: up to 4 bytes, least significant first. */
	public static int byteArray2int(byte[] bytes) {
		int value = 0;
		// Masking with 0xFF stops sign extension, since byte 0xC0 is -64 and would otherwise set
		// all the upper bits. Bytes after the fourth are ignored, and an empty array gives 0.
		for (int i = 0; i < bytes.length && i < 4; i++) {
			value |= (bytes[i] & 0xFF) << (8 * i);
		}
		return value;
	}
}
