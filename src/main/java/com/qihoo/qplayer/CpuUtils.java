/*
 * Parses /proc/cpuinfo line by line into three flags, and reports support when either ARM
 * architecture flag is set. Each line splits at its first colon into a trimmed key and value.
 * Flags are ORed, so any core's line can set them and none clears them. If the file cannot be
 * read, a warning is logged and the flags read so far are returned; they are all false if nothing
 * was read.
 */
package com.qihoo.qplayer;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads the CPU's features from /proc/cpuinfo; the native libraries exist only for ARMv6 and
 * ARMv7.
 */
class CpuUtils {

    static class CpuInfo {
        boolean hasArmV7;
        boolean hasNeon;
        boolean hasArmV6;
    }

    public static CpuInfo getCpuInfo() {
        CpuInfo info = new CpuInfo();
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    int colon = line.indexOf(':');
                    // Blank lines between processor blocks have no colon and are skipped.
                    if (colon < 0) {
                        continue;
                    }
                    String key = line.substring(0, colon).trim();
                    String value = line.substring(colon + 1).trim();
                    if ("CPU architecture".equals(key)) {
                        info.hasArmV7 |= value.startsWith("7");
                        info.hasArmV6 |= value.startsWith("6");
                    } else if ("Processor".equals(key) || "model name".equals(key)) {
                        info.hasArmV7 |= value.contains("ARMv7");
                        info.hasArmV6 |= value.contains("ARMv6");
                    } else if ("Features".equals(key)) {
                        // Padding with spaces matches neon only as a whole word: "vfp neon vfpv3"
                        // matches, "neonx" would not.
                        info.hasNeon |= (" " + value + " ").contains(" neon ");
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            Log.w("jy", "cpuinfo unreadable: " + e);
        }
        return info;
    }

    public static boolean isSupport() {
        CpuInfo info = getCpuInfo();
        return info.hasArmV7 || info.hasArmV6;
    }
}
