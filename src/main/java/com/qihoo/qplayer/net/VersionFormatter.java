/*
 * Strips characters with a regex; a null version throws NullPointerException.
 */
package com.qihoo.qplayer.net;

/**
 * Keeps only the digits and dots of a version string: "5.1.1-beta" gives "5.1.1".
 */
final class VersionFormatter {

	public static String format(String version) {
		return version.replaceAll("[^0-9.]", "");
	}
}
