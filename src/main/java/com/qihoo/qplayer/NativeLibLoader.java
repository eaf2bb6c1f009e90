/*
 * Picks a native library variant from CPU features: ARMv7 with NEON loads "-v7a-neon", plain ARMv7
 * loads "-v7a", ARMv6 loads the base name, otherwise nothing.
 */
package com.qihoo.qplayer;

final class NativeLibLoader {
	
	public static void load(final String libBaseName) {
		final CpuUtils.CpuInfo info = CpuUtils.getCpuInfo();
		if (info.hasArmV7) {
			if (info.hasNeon) {
				System.loadLibrary(libBaseName + "-v7a-neon");
			} else {
				System.loadLibrary(libBaseName + "-v7a");
			}
		} else {
			if (info.hasArmV6) {
				System.loadLibrary(libBaseName);
			}
		}
	}
}
