/*
 * Drives BLERequest's public commands under Robolectric and checks two things per command: the hex
 * frames it logs under the tag BLERequest, and that each of them reaches the shadow advertiser
 * through BeaconTransmitter. Each test starts from a fresh singleton, an enabled adapter and a
 * fixed ANDROID_ID, and tearDown cancels both message streams so one test's frames don't leak into
 * the next. Helpers slice frames by offset into group, command and three data bytes. Timing rests
 * on real sleeps for the sending thread and on idling the main looper for timeouts.
 */
package com.torsavik.cxwblelight.core.bluetooth;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;

import com.torsavik.cxwblelight.app.App;
import com.torsavik.cxwblelight.utils.StringUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVibrator;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The jobs of ../shared/jobs.md, from BLERequest.getInstance() through the stubs and the real
 * BeaconTransmitter to Robolectric's advertiser and vibrator. Frames are read as hex: the group and
 * command bytes follow the device id (2 bytes in MSC16, 8 in MSC26 and MSC26A), the data follows the
 * sequence number.
 */
@RunWith(RobolectricTestRunner.class)
public class BLERequestTest {

    private BluetoothAdapter mAdapter;
    /**
     * Its last advertising data and its request count show what is on air at the moment of asking.
     */
    private ShadowBluetoothLeAdvertiser mAdvertiser;
    private ShadowVibrator mVibrator;
    private BLERequest mRequest;

    /**
     * Order matters: the singleton is cleared and the device prepared before getInstance builds a
     * new BLERequest.
     */
    @Before
    public void setUp() throws Exception {
        // Robolectric creates App anew for each test: start BLERequest anew with it, as after a restart
        Field instance = BLERequest.class.getDeclaredField("instance");
        // The field is private, so it must be opened before it can be set to null.
        instance.setAccessible(true);
        instance.set(null, null);

        Context app = RuntimeEnvironment.getApplication();
        // App.getAndroidId turns this into the 8 bytes 01 23 45 67 89 AB CD EF, the device id the
        // frames are checked for.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        mAdapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // BeaconTransmitter advertises nothing while the adapter is disabled.
        shadowOf(mAdapter).setEnabled(true);
        mAdvertiser = shadowOf(mAdapter.getBluetoothLeAdvertiser());
        mVibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        mRequest = BLERequest.getInstance();
    }

    /**
     * Stops both the plain and the aid message streams, so nothing from this test is built or
     * advertised during the next one.
     */
    @After
    public void tearDown() {
        mRequest.removeMessages();
        mRequest.removeAidMessages();
    }

    /** The frames BLERequest built since the last look, once its sending thread has run. */
    private List<String> built() throws InterruptedException {
        // A fixed 100 ms lets the sending thread build and log its frames; each log message is one
        // frame in hex after a "Began: " prefix.
        Thread.sleep(100);
        List<String> frames = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BLERequest")) {
            frames.add(item.msg.replace("Began: ", ""));
        }
        // Clearing the log makes the next call return only frames built after this one.
        ShadowLog.clear();
        return frames;
    }

    private String advertised() {
        // Null until something has been advertised; valueAt(0) takes the single entry
        // BeaconTransmitter adds under 0xFFFF.
        AdvertiseData data = mAdvertiser.getLastAdvertisingData();
        return data == null ? null : StringUtils.bytes2HexString(data.getManufacturerSpecificData().valueAt(0));
    }

    /** The frames built, once each of them has reached the advertiser. */
    private List<String> sent() throws InterruptedException {
        // Frames take turns on air, so each one is seen only at some moment: the loop samples the
        // last advertisement every 5 ms for up to 1 s until every built frame has appeared.
        List<String> frames = built();
        Set<String> seen = new HashSet<>();
        for (long end = System.currentTimeMillis() + 1000;
             !seen.containsAll(frames) && System.currentTimeMillis() < end; Thread.sleep(5)) {
            seen.add(advertised());
        }
        assertTrue("not advertised: " + frames, seen.containsAll(frames));
        return frames;
    }

    private static int offset(String frame) {
        // 32 hex digits are a 16-byte frame with a 2-byte device id, so the group starts at digit
        // 4; any other length is read as a frame with an 8-byte id, group at digit 16.
        return frame.length() == 32 ? 4 : 16;
    }

    /** Group and command of each frame. */
    private static List<String> heads(List<String> frames) {
        List<String> heads = new ArrayList<>();
        for (String frame : frames) {
            // Four digits, group byte then command byte: 0123FFB3… gives FFB3.
            heads.add(frame.substring(offset(frame), offset(frame) + 4));
        }
        return heads;
    }

    private static String data(String frame) {
        // Skips group, command and the one-byte sequence number (6 digits) and returns the 3 data
        // bytes; with a 2-byte id that is digits 10 to 16.
        return frame.substring(offset(frame) + 6, offset(frame) + 12);
    }

    private void assertVibrated() {
        assertTrue(mVibrator.isVibrating());
        // Clicks are expected to vibrate for exactly 60 ms; drag updates are checked for no
        // vibration instead.
        assertEquals(60, mVibrator.getMilliseconds());
    }

    @Test
    public void startPutsTheDeviceIdInEveryFrame() throws Exception {
        // Guards the premise that the running Application is App, whose getAndroidId supplies the
        // id.
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        mRequest.open();
        List<String> frames = sent();
        // The 16-byte first frame holds only the first two id bytes, the 26-byte frames all eight.
        assertTrue(frames.get(0).startsWith("0123"));
        assertTrue(frames.get(1).startsWith("0123456789ABCDEF"));
        assertTrue(frames.get(2).startsWith("0123456789ABCDEF"));
    }

    @Test
    public void groupGoesInEveryFrameAndEmptyMeansAll() throws Exception {
        mRequest.setGroupId("0A");
        mRequest.open();
        // A set group replaces the group byte in all three frames, where FF and 7F would otherwise
        // stand.
        assertEquals(asList("0AB3", "0AA5", "0AA5"), heads(sent()));
        // An empty group id falls back to the defaults: FF in a 16-byte frame, 7F in the others.
        mRequest.setGroupId("");
        mRequest.rgbOpen();
        assertEquals(asList("7FC6"), heads(sent()));
        mRequest.close();
        assertEquals(asList("FFB2", "7FA6", "7FA6"), heads(sent()));
    }

    @Test
    public void lightOnAndOff() throws Exception {
        mRequest.open();
        assertEquals(asList("FFB3", "7FA5", "7FA5"), heads(sent()));
        assertVibrated();
        mRequest.close();
        assertEquals(asList("FFB2", "7FA6", "7FA6"), heads(sent()));
    }

    @Test
    public void rgbLightOnAndOff() throws Exception {
        mRequest.rgbOpen();
        assertEquals(asList("7FC6"), heads(sent()));
        assertVibrated();
        mRequest.rgbClose();
        assertEquals(asList("7FC7"), heads(sent()));
    }

    @Test
    public void fanOnAndOff() throws Exception {
        mRequest.aidOpen();
        assertEquals(asList("FFA6", "7FAF", "7FAF"), heads(sent()));
        assertVibrated();
        mRequest.aidClose();
        assertEquals(asList("FFA6", "7FB0", "7FB0"), heads(sent()));
    }

    @Test
    public void fanLongPressRepeatsUntilRemoved() throws Exception {
        // Unlike the other commands, aidLong keeps building frames until removeAidMessages; 300 ms
        // lets at least three accumulate.
        mRequest.aidLong();
        Thread.sleep(300);
        List<String> frames = built();
        assertTrue(frames.size() >= 3);
        assertEquals("7FB1", heads(frames).get(0));
        assertEquals("000000", data(frames.get(0)));
        // The newest built frame is the one on air now.
        assertEquals(frames.get(frames.size() - 1), advertised());
        assertVibrated();

        mRequest.removeAidMessages();
        // Removal stops the advertisement at once rather than at the end of a frame.
        assertEquals(0, mAdvertiser.getAdvertisementRequestCount());
        // Drains frames logged before removal so the next check counts only later ones.
        built();
        Thread.sleep(300);
        assertEquals(0, built().size());
    }

    @Test
    public void pairAndClear() throws Exception {
        mRequest.pairCode();
        assertEquals(asList("FFB4", "7FA2", "7FA2"), heads(sent()));
        assertVibrated();
        mRequest.clearCode();
        assertEquals(asList("FFB0", "7FA3", "7FA3"), heads(sent()));
    }

    @Test
    public void brightnessDragThenRelease() throws Exception {
        // The second argument is sent quartered into one byte: 400 becomes 0x64 (100), and 1000
        // below becomes 0xFA (250).
        mRequest.setBeganBrightness(0, 400);
        List<String> frames = sent();
        assertEquals(asList("FFB5", "7FAD", "7FAD"), heads(frames));
        assertEquals("640000", data(frames.get(1)));
        // A drag update does not vibrate; only the release does.
        assertFalse(mVibrator.isVibrating());
        mRequest.setEndedBrightness(0, 1000);
        assertEquals("FA0000", data(sent().get(2)));
        assertVibrated();

        // released within 80 ms of the last drag update: the final value still goes
        Thread.sleep(400);
        mRequest.setBeganBrightness(0, 200);
        mRequest.setEndedBrightness(0, 600);
        List<String> values = new ArrayList<>();
        for (String frame : built()) {
            values.add(data(frame));
        }
        // 600 quartered is 150, 0x96; only its presence is checked, not its position among the
        // frames.
        assertTrue(values.toString(), values.contains("960000"));
    }

    @Test
    public void rgbBrightnessDragThenRelease() throws Exception {
        mRequest.setBeganRgbBrightness(400);
        List<String> frames = sent();
        assertEquals(asList("7FC8"), heads(frames));
        assertEquals("640000", data(frames.get(0)));
        assertFalse(mVibrator.isVibrating());
        mRequest.setEndedRgbBrightness(0);
        assertEquals("000000", data(sent().get(0)));
        assertVibrated();
    }

    @Test
    public void colourTemperatureDragThenRelease() throws Exception {
        // 200 quartered gives 0x32 (50) in the second frame, and 1000 gives 0xFA.
        mRequest.setBeganColorTemperature(200, 900);
        List<String> frames = sent();
        assertEquals(asList("FFB7", "7FAE", "7FAE"), heads(frames));
        assertEquals("320000", data(frames.get(1)));
        assertFalse(mVibrator.isVibrating());
        mRequest.setEndedColorTemperature(1000, 900);
        assertEquals("FA0000", data(sent().get(1)));
        assertVibrated();
    }

    @Test
    public void rgbColourDragThenRelease() throws Exception {
        // Each channel comes out at most 250: 0xFF gives 0xFA and 0x80 (128) gives 0x7D (125), as
        // 128 × 250 / 255 rounded down.
        mRequest.setBeganRgb(0xFF8000);
        List<String> frames = sent();
        assertEquals(asList("7FCA"), heads(frames));
        assertEquals("FA7D00", data(frames.get(0)));
        assertFalse(mVibrator.isVibrating());
        mRequest.setEndedRgb(0x0000FF);
        assertEquals("0000FA", data(sent().get(0)));
        assertVibrated();
    }

    @Test
    public void timerSetAndCancel() throws Exception {
        // The three timer arguments travel unchanged as the three data bytes, here 01 02 03.
        mRequest.setTiming(1, 2, 3);
        List<String> frames = sent();
        assertEquals(asList("FFA5", "7FB2", "7FB2"), heads(frames));
        assertEquals("010203", data(frames.get(0)));
        assertEquals("010203", data(frames.get(2)));
        assertVibrated();
        mRequest.setCancelTiming(4, 5, 6);
        frames = sent();
        assertEquals(asList("FF55", "7FB3", "7FB3"), heads(frames));
        assertEquals("040506", data(frames.get(1)));
    }

    @Test
    public void lightRgbAndVoiceModes() throws Exception {
        // Voice mode changes do not vibrate; mode changes from setMoreMode do.
        mRequest.setVoiceMoreMode(1);
        assertEquals(asList("FFA2", "7FA8", "7FA8"), heads(sent()));
        assertFalse(mVibrator.isVibrating());
        mRequest.setMoreMode(3);
        assertEquals(asList("FFA1", "7FA7", "7FA7"), heads(sent()));
        assertVibrated();
        mRequest.setMoreMode(8);
        assertEquals(asList("7FBE"), heads(sent()));
        mRequest.setRgbMoreMode(7);
        assertEquals(asList("7FBC"), heads(sent()));
        // RGB mode 12 goes out as the colour command 7FCA with FA FA 00, the same command
        // setBeganRgb uses.
        mRequest.setRgbMoreMode(12);
        List<String> frames = sent();
        assertEquals(asList("7FCA"), heads(frames));
        assertEquals("FAFA00", data(frames.get(0)));
    }

    @Test
    public void modeSixStepsItsSubModeAndAModeWithNoCaseSendsNothing() throws Exception {
        List<String> subModes = new ArrayList<>();
        // Four presses of mode 6 step its data byte through 1, 2, 3 and back to 1; built()
        // suffices since only the logged frames are checked.
        for (int i = 0; i < 4; i++) {
            mRequest.setMoreMode(6);
            List<String> frames = built();
            assertEquals(asList("FFA7", "7FA8", "7FA8"), heads(frames));
            subModes.add(data(frames.get(0)));
        }
        assertEquals(asList("010000", "020000", "030000", "010000"), subModes);
        // Mode 5 and EE mode 6 build no frame at all.
        mRequest.setMoreMode(5);
        mRequest.setFanEeMoreMode(6);
        assertEquals(0, built().size());
    }

    @Test
    public void fanModes() throws Exception {
        mRequest.setFanMoreMode(2);
        assertEquals(asList("FFA4", "7FA8", "7FA8"), heads(sent()));
        assertVibrated();
        mRequest.setFanMoreMode(11);
        assertEquals(asList("FFDA", "7FDA", "7FDA"), heads(sent()));
    }

    @Test
    public void fanSpeed() throws Exception {
        mRequest.setFanIndex(1);
        assertEquals(asList("FFD2", "7FD6", "7FD6"), heads(sent()));
        assertVibrated();
        // Speed 7 has its own commands, FFD0 and 7FD4, apart from those of speed 1.
        mRequest.setFanIndex(7);
        assertEquals(asList("FFD0", "7FD4", "7FD4"), heads(sent()));
    }

    @Test
    public void eeFan() throws Exception {
        mRequest.fanEePowerSwitch(true);
        assertEquals(asList("7FA0"), heads(sent()));
        assertVibrated();
        mRequest.fanEePowerSwitch(false);
        assertEquals(asList("7FA1"), heads(sent()));
        mRequest.fanEeOpen();
        assertEquals(asList("7FD1"), heads(sent()));
        mRequest.fanEeClose();
        assertEquals(asList("7FD2"), heads(sent()));
        mRequest.setFanEeMoreMode(1);
        assertEquals(asList("7FE2"), heads(sent()));
        // Speed 3 is sent with all-zero data bytes.
        mRequest.setFanEeSpeed(3);
        List<String> frames = sent();
        assertEquals(asList("7FDE"), heads(frames));
        assertEquals("000000", data(frames.get(0)));
    }

    @Test
    public void aDragWithinItsIntervalSendsNothingAClickAfterItsIntervalDoes() throws Exception {
        // 100 gives 0x19 (25) at once; the second update, 100 ms later, falls within the drag
        // interval and is dropped, while the release after it goes out as 0x4B (75).
        mRequest.setBeganRgbBrightness(100);
        Thread.sleep(100);
        mRequest.setBeganRgbBrightness(200);
        mRequest.setEndedRgbBrightness(300);
        List<String> frames = built();
        // Exactly two frames: the dropped update leaves no log entry.
        assertEquals(2, frames.size());
        assertEquals("190000", data(frames.get(0)));
        assertEquals("4B0000", data(frames.get(1)));
    }

    @Test
    public void removeMessagesStopsTheRotationAndTheAdvertising() throws Exception {
        mRequest.open();
        sent();
        mRequest.removeMessages();
        // Advertising stops immediately, and 300 ms later the rotation has not started it again.
        assertEquals(0, mAdvertiser.getAdvertisementRequestCount());
        Thread.sleep(300);
        assertEquals(0, mAdvertiser.getAdvertisementRequestCount());
    }

    @Test
    public void aSingleEndsAfterThreeSecondsATripleAfterSixtyFrames() throws Exception {
        mRequest.rgbOpen();
        sent();
        // The single frame's end runs on the main looper: idling 2.9 s leaves it advertised and
        // another 0.2 s stops it, so the limit lies between 2.9 and 3.1 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(1, mAdvertiser.getAdvertisementRequestCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(0, mAdvertiser.getAdvertisementRequestCount());

        mRequest.open();
        sent();
        // The triple frame's end is awaited in real time, 60 × 120 ms = 7.2 s, enough for sixty
        // frames at up to 120 ms each.
        Thread.sleep(60 * 120);
        assertEquals(0, mAdvertiser.getAdvertisementRequestCount());
    }

    @Test
    public void withBluetoothOffNothingIsAdvertisedAndSendingGoesOn() throws Exception {
        // With the adapter off, BeaconTransmitter only logs a warning; sending goes on, so once
        // Bluetooth is back a frame appears without a new command.
        shadowOf(mAdapter).setEnabled(false);
        mRequest.open();
        Thread.sleep(300);
        assertNull(advertised());
        shadowOf(mAdapter).setEnabled(true);
        Thread.sleep(300);
        assertNotNull(advertised());
    }
}
