/*
 * Signs request URLs and fetches them with HTTP GET. requestXstm has Maker build an r/p signature
 * tail and appends it to the URL. executeGetResult then sends the URL with gzip accepted, through
 * the shared thread-safe client, and reads the body with ResponseReader. The signature depends on
 * the current time, so each call produces a different tail.
 */
package com.qihoo.qplayer.util;

import android.net.Uri;
import android.util.Log;

import java.net.URLEncoder;
import java.security.MessageDigest;

import com.qihoo.qplayer.net.ResponseReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

//拼装url的类和其他公共的方法
public class HttpRequest {
	
	/**
	 * The original URL is sent unchanged except for the appended tail of the form "&r=<32
	 * hex>&p=<32 hex>".
	 */
	public static String requestXstm(String url) {
		url += Maker.getMakerTails(url);
		return executeGetResult(url);
	}

	/**
	 * Returns null when building, sending or reading the request throws; the exception is only
	 * printed.
	 */
	public static String executeGetResult(String url) {
		Log.e("HttpRequest", "requestGet url: " + url);
		String response = null;
		HttpResponse httpResponse = null;
		try {
			HttpGet get = new HttpGet(url);
			get.addHeader("Accept-Encoding", "gzip");
			httpResponse = HttpUtils.getThreadSafeClient().execute(get);
			response = ResponseReader.readResponse(httpResponse);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}
	
	static class Maker {
		
		// signing key prepended to the request url before hashing
		private static byte[] keyBytes = {'S','I','G','N','_','K','E','Y','_','P','L','A','C','E','H','O','L','D','E','R'};
		private static String signKey = new String(keyBytes);
		
		/**
		 * Reads the first byte as a case-insensitive base-36 digit: '7' gives 7, and 'c' or 'C'
		 * gives 12. A null string or any other first byte gives -1.
		 */
		private static int getFirstByteIndex(String str) {
			if (str != null) {
				byte[] buff = str.getBytes();
				if (buff[0] >= '0' && buff[0] <= '9')
					return buff[0] - '0';
				else if (buff[0] >= 'a' && buff[0] <= 'z')
					return buff[0] - 'a' + 10;
				else if (buff[0] >= 'A' && buff[0] <= 'Z')
					return buff[0] - 'A' + 10;
			}
			return -1;
		}
		
		public static String getMakerTails(String urlstr) {
			Log.i("jy", "maker url: " + urlstr);
			// The string that gets signed is rebuilt from scheme, host, path and only the ismini
			// and url query parameters, with url re-encoded, so any other query parameters are not
			// covered by the signature.
			Uri urlUri = Uri.parse(urlstr);
			StringBuilder builder = new StringBuilder();
			builder.append(urlUri.getScheme());
			builder.append("://");
			builder.append(urlUri.getHost());
			builder.append(urlUri.getPath());
			builder.append("?");
			
			String value = urlUri.getQueryParameter("ismini");
			
			if (value != null) {
				builder.append("ismini=");
				builder.append(value);
				builder.append("&");
			}
			value = urlUri.getQueryParameter("url");
			if (value != null) {
				builder.append("url=");
				value = URLEncoder.encode(value);
				builder.append(value);
			}
			urlstr = builder.toString();
			Log.i("jy", "maker: " + urlstr);
			String maker = "&r=";
			// r is the MD5 of the current time in milliseconds written as a decimal string.
			Long epoch = System.currentTimeMillis();
			String r = MD5Encode(epoch.toString()); 
			maker += r;
			maker += "&p=";
			
			String subR = "";
			// r is lowercase hex, so the index falls in 0..15 and a 16-character slice always
			// fits: for example, an r starting with 'c' uses r.substring(12, 28).
			int firstIndex = getFirstByteIndex(r);
			if (firstIndex >= 0 && firstIndex < 16)
				subR = r.substring(firstIndex, firstIndex + 16);
			
			// p hashes the key, the rebuilt URL and the slice of r, in that order.
			urlstr = signKey + urlstr + subR;
			maker += MD5Encode(urlstr);
			
			return maker;
		}
		
		/**
		 * Produces 32 lowercase hex characters, padding each byte to two digits, so 0x0a becomes
		 * "0a". If MessageDigest cannot be obtained, the result is an empty string.
		 */
		public static String MD5Encode(byte[] buff) {
			StringBuffer md5StrBuff = new StringBuffer();
			try {
				MessageDigest md = MessageDigest.getInstance("MD5");
				md.update(buff);
				buff = md.digest();
				
				for (int i = 0; i < buff.length; ++ i) {
					String tempStr = Integer.toHexString(0xff & buff[i]);
					if (tempStr.length() < 2) {
						tempStr = "0" + tempStr;
					}
					md5StrBuff.append(tempStr);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return md5StrBuff.toString();
		}
		
		/**
		 * Hashes the string's bytes in the platform default charset.
		 */
		public static String MD5Encode(String value) {
			return MD5Encode(value.getBytes());
		}
		
	}
}
