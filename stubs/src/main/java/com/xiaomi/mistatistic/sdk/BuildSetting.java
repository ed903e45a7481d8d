package com.xiaomi.mistatistic.sdk;

/**
 * Stand-in for Xiaomi's statistics SDK (MiStat): build switches.
 */
public class BuildSetting {
    private static boolean selfStats;

    public static void enableSelfStats() {
        selfStats = true;
    }

    public static boolean isSelfStatsEnabled() {
        return selfStats;
    }
}
