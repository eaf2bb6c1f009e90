/*
 * Lazily creates one Apache HttpClient and caches it in a static field; the synchronized getter
 * gives concurrent first callers the same instance.
 */
package com.qihoo.qplayer.util;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

public class HttpUtils {

	private static HttpClient sClient;

	/**
	 * One client for the whole process, shared by every thread.
	 */
	public static synchronized HttpClient getThreadSafeClient() {
		if (sClient == null) {
			// This client only lends its default params and scheme registry to the
			// ThreadSafeClientConnManager client built below.
			DefaultHttpClient client = new DefaultHttpClient();
			HttpParams params = client.getParams();
			sClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params,
					client.getConnectionManager().getSchemeRegistry()), params);
		}
		return sClient;
	}
}
