/*
 * Puts a frame on air as BLE manufacturer data under ID 0xFFFF, with at most one advertisement
 * from this instance running: each start first stops the previous one through the stored callback.
 * Both public methods are synchronized, so a start and a stop can't interleave on the callback
 * field. With no adapter or with Bluetooth off, start logs a warning and advertises nothing, and
 * stop only clears the field.
 */
package com.torsavik.cxwblelight.core.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.util.Log;

/**
 * BLE广播发送
 */
public class BeaconTransmitter {

    private final static String TAG = BeaconTransmitter.class.getSimpleName();

    /**
     * 厂商ID（0xFFFF：未分配给厂商，供内部使用）
     */
    private static final int MANUFACTURER_ID = 0xFFFF;

    /**
     * May be null on a device without Bluetooth; getAdvertiser checks it.
     */
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * 当前广播的回调
     */
    private AdvertiseCallback mAdvertiseCallback;

    public BeaconTransmitter(Context context) {
        BluetoothManager bluetoothManager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
    }

    /**
     * 开始广播，替换当前广播
     */
    public synchronized void startAdvertising(byte[] data) {
        // Android identifies an advertisement by its callback object, so the old one must be
        // stopped before the field is overwritten, or it would keep running with no handle left to
        // stop it.
        stopAdvertising();

        BluetoothLeAdvertiser advertiser = getAdvertiser();
        if (advertiser == null) {
            Log.w(TAG, "Bluetooth is off, nothing advertised");
            return;
        }

        // 不可连接：否则多出3个字节的Flags，26字节的帧放不进31字节的广播
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setConnectable(false)
                .setTimeout(0)
                .build();
        // Name and TX power are left out so the manufacturer data has the packet to itself.
        AdvertiseData advertiseData = new AdvertiseData.Builder()
                .addManufacturerData(MANUFACTURER_ID, data)
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(false)
                .build();

        // A new callback per start is the handle stopAdvertising needs later; only failures are
        // reported, with the platform's error code.
        mAdvertiseCallback = new AdvertiseCallback() {
            @Override
            public void onStartFailure(int errorCode) {
                Log.e(TAG, "Advertising failed: " + errorCode);
            }
        };
        advertiser.startAdvertising(settings, advertiseData, mAdvertiseCallback);
    }

    /**
     * 停止广播
     */
    public synchronized void stopAdvertising() {
        BluetoothLeAdvertiser advertiser = getAdvertiser();
        if (advertiser != null && mAdvertiseCallback != null) {
            advertiser.stopAdvertising(mAdvertiseCallback);
        }
        mAdvertiseCallback = null;
    }

    private BluetoothLeAdvertiser getAdvertiser() {
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            return null;
        }
        return mBluetoothAdapter.getBluetoothLeAdvertiser();
    }
}
