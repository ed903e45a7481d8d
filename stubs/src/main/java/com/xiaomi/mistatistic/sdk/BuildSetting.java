package com.xiaomi.mistatistic.sdk;

/**
 * Stand-in for Xiaomi's statistics SDK (MiStat): build switches.
 */
public class BuildSetting {

    public static void enableSelfStats() {
    }
}
