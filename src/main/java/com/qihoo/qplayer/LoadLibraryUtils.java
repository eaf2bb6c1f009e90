package com.qihoo.qplayer;

class LoadLibraryUtils {
    /**
     * Load the library dependent of the cpu model
     */
    public static void load(String lib) {
        // ARMv7 with NEON loads lib + "-v7a-neon", e.g. "ffmpeg-armeabi-v7a-neon". ARMv7 without
        // NEON loads lib + "-v7a", and ARMv6 the plain name. Any other CPU loads nothing.
        final CpuUtils.CpuInfo cpuInfo = CpuUtils.getCpuInfo();
        if (cpuInfo.hasArmV7) {
            if (cpuInfo.hasNeon) {
                System.loadLibrary(lib + "-v7a-neon");
            } else {
                System.loadLibrary(lib + "-v7a");
            }
        } else if (cpuInfo.hasArmV6) {
            //loadv6 libs now.
            System.loadLibrary(lib);
        }
    }

    //Should be called this function to load the libs
    public static void loadCommonLibrary() {        
        // Order: ffmpeg, qutil, ffmpeg init through QUtils, then qplayer. When isSupport() is
        // false, nothing is loaded.
        if(CpuUtils.isSupport()) {
        	load("ffmpeg-armeabi");
        	load("qutil-armeabi");
        	QUtils.initLibFfmpeg();
        	load("qplayer-armeabi");
        }
    }
}
