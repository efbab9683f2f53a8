/*
 * Static helpers used across the package. They take the file-name part of a URL, compute MD5
 * digests and their lower-case hex form, and run AES encryption and decryption in ECB mode with
 * PKCS5 padding. They also read a whole stream into memory and produce random UUID strings.
 */
package com.zaltetor.gzpushmessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 工具方法: file names from URLs, MD5, hex, AES and stream reading.
 */
class ZaltetorUtil {

	/**
	 * The URL's file name, its last path segment.
	 */
	static String getFileNameFromUrl(String url) {
		// With no slash, lastIndexOf gives -1 and the whole string comes back. A URL ending in '/'
		// gives "", and a null url throws NullPointerException.
		return url.substring(url.lastIndexOf('/') + 1);
	}

	static byte[] encryptMD5(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this only turns the checked exception into
			// an unchecked one.
			throw new IllegalStateException(e);
		}
	}

	static String toHex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			// Masking with 0xff stops negative bytes from sign-extending, so the byte -1 prints as
			// "ff". Each byte always gives two lower-case digits.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	static byte[] encryptAES(byte[] data, byte[] key) throws Exception {
		return aes(Cipher.ENCRYPT_MODE, data, key);
	}

	static byte[] decryptAES(byte[] data, byte[] key) throws Exception {
		return aes(Cipher.DECRYPT_MODE, data, key);
	}

	private static byte[] aes(int mode, byte[] data, byte[] key) throws Exception {
		// Encryption and decryption share these settings, so data only round-trips under the same
		// key. The key must be 16, 24 or 32 bytes long, or init throws.
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"));
		return cipher.doFinal(data);
	}

	static byte[] readInputStream(InputStream is) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] bs = new byte[1024];
		int len;
		// Copies up to 1024 bytes per read until read returns -1. After that the caller's stream
		// is closed here and must not be reused.
		while ((len = is.read(bs)) != -1) {
			os.write(bs, 0, len);
		}
		is.close();
		return os.toByteArray();
	}

	static String getUUID() {
		return UUID.randomUUID().toString();
	}
}
