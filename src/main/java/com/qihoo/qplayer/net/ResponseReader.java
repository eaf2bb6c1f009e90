/*
 * Reads an HTTP response entity into a UTF-8 string and gunzips it when the body starts with the
 * gzip magic bytes. readResponse gets the entity stream, readStream checks the header and decodes
 * the body, and getShort combines the two header bytes. Errors are printed and give null.
 */
package com.qihoo.qplayer.net;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpResponse;

/**
 * 服务器返回数据解析
 */
public final class ResponseReader {
	
	public static String readResponse(HttpResponse res) {
		String result = null;
		try {
			InputStream inputStream = res.getEntity().getContent();
			result = readStream(inputStream);
			inputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	private static String readStream(InputStream inputStream) {
		String result = null;
		try {
			// 使InputStream 缓存
			BufferedInputStream bis = new BufferedInputStream(inputStream);
			// 通过前面的两个字节 判断是否压缩
			bis.mark(2);
			byte[] header = new byte[2];
			int readCount = bis.read(header);
			// mark(2) followed by reset lets the two inspected bytes be read again by the decoder.
			bis.reset();
			int headerData = getShort(header);
			InputStream is;
			if (readCount != -1 && headerData == 0x1F8B) {
				// Gzip 压缩
				is = new GZIPInputStream(bis);
			} else {
				is = bis;
			}
			//读取输入流
			InputStreamReader reader = new InputStreamReader(is, "utf-8");
			char[] data = new char[100];
			int len;
			StringBuffer sb = new StringBuffer();
			while ((len = reader.read(data)) > 0) {
				sb.append(data, 0, len);
			}

			result = sb.toString();
			bis.close();
			reader.close();
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	private static int getShort(byte[] bytes) {
		// bytes[0] is sign-extended, but gzip's 0x1F is positive, so the bytes 0x1F, 0x8B combine
		// to 0x1F8B.
		return (bytes[0] << 8) | (bytes[1] & 0xFF);
	}
}
