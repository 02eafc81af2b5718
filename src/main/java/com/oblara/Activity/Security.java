/*
 * Computes the MD5 digest of a string and writes each of its 16 bytes as two hex digits.
 */
package com.oblara.Activity;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 密码摘要
 */
public class Security {

	/**
	 * 小写十六进制的 MD5
	 */
	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes());
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// & 0xff stops sign extension, e.g. byte -1 prints ff.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
}
