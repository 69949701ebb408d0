/*
 * Keeps the running Application in a static field set in onCreate, so static helpers can reach a
 * Context, and turns ANDROID_ID into 8 device id bytes; both helpers need onCreate to have run
 * first.
 */
package com.torsavik.cxwblelight.app;

import android.app.Application;
import android.provider.Settings;

import java.nio.ByteBuffer;

/**
 * 应用
 */
public class App extends Application {

    private static App sApplication;

    @Override
    public void onCreate() {
        super.onCreate();
        sApplication = this;
    }

    /**
     * 当前应用
     * @return App
     */
    public static App getApplication() {
        return sApplication;
    }

    /**
     * 设备ID（ANDROID_ID，16位十六进制）
     * @return 8个字节
     */
    public static byte[] getAndroidId() {
        String androidId = Settings.Secure.getString(sApplication.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // Parsed as unsigned hex and written big-endian: "0123456789abcdef" gives 01 23 45 67 89
        // AB CD EF, and a shorter id is zero-padded in front.
        return ByteBuffer.allocate(8).putLong(Long.parseUnsignedLong(androidId, 16)).array();
    }
}
