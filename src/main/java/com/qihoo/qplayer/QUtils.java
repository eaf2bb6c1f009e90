/*
 * Declares a single native call, initLibFfmpeg, backed by a loaded native library.
 */
package com.qihoo.qplayer;

public class QUtils {

	public static native int initLibFfmpeg();
	
}
