package com.xiaomi.mistatistic.sdk;

/**
 * Stand-in for Xiaomi's statistics SDK (MiStat): its checked exception.
 */
public class MiStatException extends Exception {
    public MiStatException(String message) {
        super(message);
    }
}
