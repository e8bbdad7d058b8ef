/*
 * Encodes text as single-line Base64: the string's UTF-8 bytes go through Android's Base64 with
 * NO_WRAP, so the result has no line breaks.
 */
package com.drarono.eonreston.utils;

import java.nio.charset.Charset;

import android.util.Base64;

/**
 * Base64 of texts (standard alphabet, no line breaks).
 */
public class Base64Coder {
	private static final Charset UTF_8 = Charset.forName("UTF-8");

	/** Base64 of the UTF-8 bytes of s. */
	public static String encodeString(String s) {
		return Base64.encodeToString(s.getBytes(UTF_8), Base64.NO_WRAP);
	}
}
