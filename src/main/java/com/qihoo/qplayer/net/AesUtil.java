/*
 * Decrypts Base64-encoded AES/ECB/PKCS5Padding ciphertext into a String, using the raw bytes of
 * the password string as the AES key.
 */
package com.qihoo.qplayer.net;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES算法解密工具类
 */
public final class AesUtil {
	
	/**
	 * AES解密
	 * @param content 需要解密的数据
	 * @param password 密码
	 */
	public static String decrypt(String content, String password) {
		byte[] byteDecrypt = null;
		try {
			// 密钥需要是16字节
			SecretKeySpec key = new SecretKeySpec(password.getBytes(), "AES");
			// 解密
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			// The input is Base64-decoded first and then decrypted in a single doFinal call;
			// exceptions are only printed.
			byteDecrypt = cipher.doFinal(Base64.decode(content, Base64.DEFAULT));
		} catch (Exception e) {
			System.out.println(e.toString());
		}
		return new String(byteDecrypt);
	}
}
