package com.torsavik.cxwblelight;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.provider.Settings;

import com.torsavik.cxwblelight.core.bluetooth.BLERequest;
import com.torsavik.cxwblelight.utils.StringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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

        // the screens' part
        BLERequest request = BLERequest.getInstance();
        request.setGroupId("01");
        request.open();
        Thread.sleep(400);
        request.removeMessages();
        request.setEndedRgb(0xFF8000);
        Thread.sleep(200);
        byte[] sent = shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData()
                .getManufacturerSpecificData().valueAt(0);
        System.out.println("Advertised last: " + StringUtils.bytes2HexString(sent));
        request.removeMessages();
    }
}
