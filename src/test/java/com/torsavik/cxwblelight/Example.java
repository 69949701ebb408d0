package com.torsavik.cxwblelight;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.content.Context;
import android.provider.Settings;

import com.torsavik.cxwblelight.core.bluetooth.BLERequest;
import com.torsavik.cxwblelight.utils.StringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowLog;

/**
 * The app started as a phone starts it: Android creates App from the manifest, Robolectric's
 * shadows stand in for the radio and the motor. Run: mvn -B -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void lightOnThenColour() throws Exception {
        // the phone's part
        Context app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        ShadowLog.stream = System.out;
        ShadowBluetoothLeAdvertiser advertiser = shadowOf(adapter.getBluetoothLeAdvertiser());

        // the screens' part
        BLERequest request = BLERequest.getInstance();
        request.setGroupId("01");
        request.open();
        printAdvertised(advertiser, 400);
        request.setEndedRgb(0xFF8000);
        printAdvertised(advertiser, 200);
        request.removeMessages();
    }

    /** Prints each frame that reaches the advertiser within the given time. */
    private static void printAdvertised(ShadowBluetoothLeAdvertiser advertiser, long millis) throws Exception {
        AdvertiseData last = null;
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(5)) {
            AdvertiseData data = advertiser.getLastAdvertisingData();
            if (data != null && data != last) {
                System.out.println("Advertised: "
                        + StringUtils.bytes2HexString(data.getManufacturerSpecificData().valueAt(0)));
                last = data;
            }
        }
    }
}
