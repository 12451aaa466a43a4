/*
 * Single shared holder of the library version, as text and as the number 0x00010000, that is
 * 1.0.0.
 */
package com.lanvatia.aiengine;

/**
 * This library's version.
 */
public final class SdkInfo {
    private static final SdkInfo INSTANCE = new SdkInfo();

    public final String version = "1.0.0";
    // 0x00MMmmpp: major, minor, patch
    public final long commonSdkVersionNumber = 0x00010000L;

    private SdkInfo() {
    }

    public static SdkInfo singleton() {
        return INSTANCE;
    }
}
