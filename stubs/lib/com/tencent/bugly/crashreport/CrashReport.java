/*
 * Stand-in for Tencent Bugly (crash reporting to Bugly's servers, with a native library): does
 * nothing, so no report ever leaves the machine.
 */
package com.tencent.bugly.crashreport;

import android.content.Context;

public final class CrashReport {
    private CrashReport() {}

    public static class UserStrategy {
        public UserStrategy(Context context) {}

        public UserStrategy setDeviceID(String deviceId) { return this; }

        public UserStrategy setDeviceModel(String deviceModel) { return this; }
    }

    public static void initCrashReport(Context context, String appId, boolean isDebug, UserStrategy strategy) {
    }
}
