/*
 * Turns light, RGB, fan and timer commands into BLE advertising packets and broadcasts them
 * through one shared BeaconTransmitter. Each public command picks one or two command bytes and a
 * payload. It then goes either through sendMessage, which rotates the MSC16, MSC26 and MSC26A
 * packet forms on a 120 ms timer, or through startAdvertising, which sends the MSC26A form alone
 * for three seconds. Both paths share one throttle timestamp, so a command arriving within the
 * given interval of the last accepted one is dropped. The singleton also owns the rolling sequence
 * counters and the timers, and removeMessages stops whatever is currently advertising.
 */
package com.torsavik.cxwblelight.core.bluetooth;

import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;

import com.torsavik.cxwblelight.app.App;
import com.torsavik.cxwblelight.utils.StringUtils;
import com.iflytek.msc16.MSC16;
import com.iflytek.msc26.MSC26;
import com.iflytek.msc26a.MSC26A;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Ble公共类
 */
public class BLERequest {

    /**
     * Log tag used for the hex dump of every packet built.
     */
    private final static String TAG = BLERequest.class.getSimpleName();

    /**
     * Created lazily by getInstance and kept for the life of the process, so counters and timers
     * persist across screens.
     */
    private static BLERequest instance;

    /**
     * 上下文
     */
    private Context mContext;

    /**
     * 广播
     */
    private BeaconTransmitter mBeaconTransmitter;

    /**
     * 自定义的UUID，后续固定不变
     */
    private byte[] mUUID;
    /**
     * Full Android ID bytes, used as the identifier in both MSC26 forms; mUUID above keeps only
     * its first two bytes for the MSC16 form.
     */
    private byte[] mUUID1;
    /**
     * Left empty by the constructor and passed unchanged to both MSC26 builders.
     */
    private byte[] mUID;

    /**
     * 自定义的MAC地址
     */
    private byte[] mMAC;
    /**
     * Empty MAC passed to the MSC26 and MSC26A builders; mMAC serves the MSC16 builder.
     */
    private byte[] mMAC1;

    /**
     * 组ID
     */
    private String mGroupId;
    private String mGroupId1;

    /**
     * 序号编码
     */
    private int mSN;
    /**
     * Sequence counter for both MSC26 forms, cycling 0 to 127, separate from mSN, which cycles 0
     * to 255 for MSC16.
     */
    private int mSN1;

    /**
     * 时间戳
     */
    private int mTimestamp;
    /**
     * Repeating timer of the current sendMessage burst; null when no burst is running.
     */
    private Timer mTimer;
    /**
     * Repeating timer started by aidLong, kept apart from mTimer so removeMessages does not cancel
     * it; only removeAidMessages does.
     */
    private Timer mAidTimer;
    /**
     * Tick count of the current burst; its value mod 3 picks the packet form and 60 ticks end the
     * burst.
     */
    private int currentPos;
    private int currentIndex;
    private int currentIndex1;
    private int currentIndex2;

    /**
     * Minimum gap in ms between accepted calls from the Began* methods, which fire repeatedly
     * while a value is dragged.
     */
    private static final long INTERVAL_ACTION = 360;
    /**
     * Minimum gap in ms for single taps and for the final Ended* value.
     */
    private static final long INTERVAL_CLICK = 80;
    private static final long VIBRATE_DURATION = 60;


    /**
     * Time of the last accepted throttled call, shared by startAdvertising and sendMessage, so a
     * tap on one path also blocks the other for the interval.
     */
    private long mRecordTime;

    /** 发送广播的Handler */
    private Handler mHandler;

    /**
     * 单例对象
     * @return BLERequest
     */
    public static synchronized BLERequest getInstance() {
        // The first caller's thread matters: the constructor's new Handler() binds to that
        // thread's Looper.
        if (instance == null) {
            instance = new BLERequest(App.getApplication());
        }
        return instance;
    }

    private BLERequest(Context context) {
        this.mContext = context;
        mBeaconTransmitter = new BeaconTransmitter(mContext);

        mMAC = new byte[]{};
        mMAC1 = new byte[]{};

        // Calls App.getAndroidId twice and keeps only indexes 0 and 1, so that array must hold at
        // least two bytes.
        mUUID = new byte[]{App.getAndroidId()[0], App.getAndroidId()[1]};
        mUUID1 = App.getAndroidId();
        mUID = new byte[]{};
        mHandler = new Handler();
    }

    public void setGroupId(String groupId) {
        mGroupId = groupId;
    }

    /**
     * Null or empty group IDs are stored as "FF" and then parsed as hex, so "FF" gives 255 and
     * "1A" gives 26. A non-hex string throws NumberFormatException, and the caller casts the
     * result to a byte.
     */
    private int getGroupId() {
        if (mGroupId == null || mGroupId.length() == 0) {
            mGroupId = "FF";
        }
        return Integer.valueOf(mGroupId, 16);
    }

    /**
     * Null, empty or exactly "FF" gives 127 here instead of 255. Lowercase "ff" does not match and
     * parses to 255.
     */
    private int getGroupId1() {
        if (mGroupId == null || mGroupId.length() == 0 || mGroupId.equals("FF")) {
            return 127;
        } else {
            return Integer.valueOf(mGroupId, 16);
        }
    }

    /**
     * Post-increment with the reset checked first gives 0, 1, …, 255, 0: once mSN reaches 256 it
     * is reset before being returned.
     */
    private int getSN() {
        if (mSN > 255) {
            mSN = 0;
        }
        return mSN++;
    }

    private int getSN1() {
        if (mSN1 > 127) {
            mSN1 = 0;
        }
        return mSN1++;
    }

    /**
     * (2 << 23) - 1 is 16777215, so the returned values run 0 to 16777215 and then wrap to 0.
     */
    private int getTimestamp() {
        if (mTimestamp > (2 << 23) - 1) {
            mTimestamp = 0;
        }
        return mTimestamp++;
    }


    /**
     * Throttle for single-packet commands: with INTERVAL_ACTION 360 and slider events every 100
     * ms, roughly every fourth event is sent and the rest are discarded. Accepted calls run on a
     * fresh thread.
     */
    private void startAdvertising(final byte cmd, final byte[] data, long interval) {
        if (System.currentTimeMillis() - mRecordTime > interval) {
            mRecordTime = System.currentTimeMillis();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    startAdvertising(cmd, data);
                }
            }).start();
        }
    }

    private void startAdvertising(byte cmd, byte data[] ) {
        byte[] adv26A = getAdvData26A(cmd, data);

        // Stops any running burst and current advertisement first, so the new packet replaces it
        // rather than competing with it.
        removeMessages();

        mBeaconTransmitter.startAdvertising(adv26A);

        // Each call schedules its own stop three seconds later on mHandler. That stop does not
        // check which packet is live at the time.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mBeaconTransmitter.stopAdvertising();
            }
        }, 3000);
    }

    /**
     * Same throttle as the single-packet startAdvertising, shared through mRecordTime, wrapped
     * around the three-form burst.
     */
    private void sendMessage(byte cmd, byte data[], byte cmd1, byte data1[] , long interval) {
        if (System.currentTimeMillis() - mRecordTime > interval) {
            mRecordTime = System.currentTimeMillis();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    sendMessage(cmd, data, cmd1, data1);
                }
            }).start();
        }
    }

    private void sendMessage(byte cmd, byte data[], byte cmd1, byte data1[]) {
        // All three packets are built once up front and then repeated. The MSC26 and MSC26A
        // builders each call getSN1, so the two packets carry consecutive SN1 values, and each
        // burst advances mSN by 1 and mSN1 by 2.
        final byte[] adv16 = getAdvData16(cmd, data);
        final byte[] adv26 = getAdvData26(cmd1, data1);
        final byte[] adv26A = getAdvData26A(cmd1, data1);


        // Reset before removeMessages cancels the old timer, so the new burst starts at MSC26A
        // regardless of where the previous one stopped.
        currentPos = 0;

        removeMessages();

        mTimer = new Timer();
        // Fires every 120 ms in the order MSC26A, MSC16, MSC26. After 60 ticks, about 7.2 seconds
        // with each form sent 20 times, the task itself calls removeMessages.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                switch (currentPos % 3) {
                    case 0:
                        mBeaconTransmitter.startAdvertising(adv26A);
                        break;
                    case 1:
                        mBeaconTransmitter.startAdvertising(adv16);
                        break;
                    default:
                        mBeaconTransmitter.startAdvertising(adv26);
                        break;
                }

                currentPos++;
                if (currentPos >= 60) {
                    removeMessages();
                }
            }
        }, 0, 120);
    }

    /**
     * 停止发送数据
     */
    public synchronized void removeMessages() {
        // Synchronized because the timer thread, worker threads and callers all reach it.
        // Cancelling and nulling mTimer ends the burst even when called from inside its own task.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mHandler != null) {
            mHandler.removeMessages(0);
        }
        mBeaconTransmitter.stopAdvertising();
    }

    /**
     * Uses the two-byte mUUID and the 0–255 group and sequence values; the hex dump is logged on
     * every build.
     */
    private byte[] getAdvData16(byte cmd, byte[] data) {
        byte[] adv = MSC16.msc16(mMAC, mUUID, (byte) getGroupId(), cmd, (byte) getSN(), data);
        Log.d(TAG, "Began: " + StringUtils.bytes2HexString(adv));
        return adv;
    }

    private byte[] getAdvData26(byte cmd, byte[] data) {
        byte[] adv = MSC26.msc26(mMAC1, mUUID1, mUID, (byte) getGroupId1(), cmd, (byte) getSN1(), data);
        Log.d(TAG, "Began: "+StringUtils.bytes2HexString(adv));
        return adv;

    }

    private byte[] getAdvData26A(byte cmd, byte[] data) {
        byte[] adv = MSC26A.msc26(mMAC1, mUUID1, mUID, (byte) getGroupId1(), cmd, (byte) getSN1(), data, mMAC1, mUUID1, mUID);
        Log.d(TAG, "Began: "+StringUtils.bytes2HexString(adv));
        return adv;
    }




    /**
     * 广播，开灯
     */
    public void open() {
        // The first command byte goes into the MSC16 packet and the second into both MSC26
        // packets. The same pairing holds for every sendMessage call below.
        sendMessage((byte)0xB3, new byte[] {}, (byte)0xA5, new byte[] {},
                INTERVAL_CLICK);
        playVibrate();
    }

    /**
     * 广播，关灯
     */
    public  void close() {
        sendMessage((byte)0xB2, new byte[] {}, (byte)0xA6, new byte[] {},
                INTERVAL_CLICK);
        playVibrate();
    }

    /**
     * 广播，RGB开灯
     */
    public void rgbOpen() {
        startAdvertising((byte)0xC6, new byte[] {}, INTERVAL_CLICK);
        playVibrate();
    }

    /**
     * 广播，RGB关灯
     */
    public void rgbClose() {
        startAdvertising((byte)0xC7, new byte[] {}, INTERVAL_CLICK);
        playVibrate();
    }

    /**
     * 广播，开风扇
     */
    public void aidOpen() {
        sendMessage((byte)0xA6, new byte[] {},(byte)0xAF, new byte[] {},
                INTERVAL_CLICK);
        playVibrate();
    }

    /**
     * 广播，关风扇
     */
    public  void aidClose() {
        sendMessage((byte)0xA6, new byte[] {},(byte)0xB0, new byte[] {},
                INTERVAL_CLICK);
        playVibrate();
    }

    /**
     * 广播，风扇长广播
     */
    public  void aidLong() {
        // Cancels any earlier long broadcast first, so repeated calls never stack timers.
        removeAidMessages();

        mAidTimer = new Timer();
        mAidTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Calls the unthrottled startAdvertising every 120 ms. Each tick builds a new
                // MSC26A packet with the next SN1, restarts advertising and queues another
                // three-second stop, until removeAidMessages is called.
                startAdvertising((byte)0xB1, new byte[] {0x00, 0x00, 0x00});
            }
        }, 0, 120);
        playVibrate();
    }

    /**
     * 停止发送数据
     */
    public void removeAidMessages() {
        if (mAidTimer != null) {
            mAidTimer.cancel();
            mAidTimer = null;
        }
        mBeaconTransmitter.stopAdvertising();
    }

    /**
     * 广播，配对
     */
    public void pairCode() {
        sendMessage((byte)0xB4, new byte[] {}, (byte)0xA2, new byte[] {},
                INTERVAL_CLICK);
        playVibrate();
    }

    /**
     * 广播，清码
     */
    public void clearCode() {
        sendMessage((byte)0xB0, new byte[] {}, (byte)0xA3, new byte[] {},
                INTERVAL_CLICK);
        playVibrate();
    }

    /**
     * 广播，亮度
     */
    public void setBeganBrightness(int colorTemp, int brightness) {
        // Maps brightness 0–1000 onto 0–250, for example 500 gives 125 and 1000 gives 250 (0xFA as
        // a byte). Values above 1000 wrap in the byte cast, for example 1100 gives 275, which
        // becomes 19.
        sendMessage((byte)0xB5, new byte[] {},(byte)0xAD,
                new byte[] {(byte) (brightness / 1000f * 250), 0,0}, INTERVAL_ACTION);
    }

    /**
     * 广播，亮度
     */
    public void setEndedBrightness(int colorTemp, int brightness) {
        // Clearing the timestamp makes the throttle accept this call, so the value where the drag
        // ended is always sent even if a Began call just went out.
        mRecordTime = 0;
        sendMessage((byte)0xB5, new byte[] {},(byte)0xAD,
                new byte[] {(byte) (brightness / 1000f * 250), 0,0}, INTERVAL_CLICK);
        playVibrate();
    }

    /**
     * 广播，RGB亮度
     */
    public void setBeganRgbBrightness(int brightness) {
        startAdvertising((byte)0xC8, new byte[] {(byte) (brightness / 1000f * 250), 0,0},
                INTERVAL_ACTION);
    }

    /**
     * 广播，RGB亮度
     */
    public void setEndedRgbBrightness(int brightness) {
        mRecordTime = 0;
        startAdvertising((byte)0xC8, new byte[] {(byte) (brightness / 1000f * 250), 0,0},
                INTERVAL_CLICK);
        playVibrate();
    }

    /**
     * 广播，色温
     */
    public void setBeganColorTemperature(int colorTemp, int brightness) {
        sendMessage((byte)0xB7, new byte[] {}, (byte)0xAE,
                new byte[] {(byte) (colorTemp / 1000f * 250), 0,0}, INTERVAL_ACTION);
    }

    /**
     * 广播，色温
     */
    public void setEndedColorTemperature(int colorTemp, int brightness) {
        mRecordTime = 0;
        sendMessage((byte)0xB7, new byte[] {}, (byte)0xAE,
                new byte[] {(byte) (colorTemp / 1000f * 250), 0,0}, INTERVAL_CLICK);
        playVibrate();
    }

    /**
     * Splits brightness into two channel levels for the given color temperature, scaled so the
     * stronger channel reaches brightness × 255. For colorTemp 300 and brightness 800, dMax is 0.7
     * and the ratio is about 1.43, giving about 204 and 87. At colorTemp 500 both channels equal
     * brightness × 255.
     */
    private byte[] getColorTemps(int colorTemp, int brightness) {
        float dColorTemp = colorTemp / 1000f;

        float dMax;

        if (dColorTemp > 0.5) {
            dMax = dColorTemp;
        } else {
            dMax = 1 - dColorTemp;
        }

        float brightnessRatio = 1/dMax;

        float dBrightness = brightness / 1000f;

        // Brightness below 250 of 1000 is raised to 0.25, so the output never drops under a
        // quarter level.
        dBrightness = Math.max(dBrightness, 0.25f);

        return new byte[] {
                (byte) (dBrightness * brightnessRatio * (1 - dColorTemp) * 255),
                (byte) (dBrightness * brightnessRatio * dColorTemp * 255),
                0
        };
    }

    /**
     * 广播，RGB
     */
    public void setBeganRgb(int rgb) {
        startAdvertising((byte)0xCA, getRgbs(rgb), INTERVAL_ACTION);
    }

    /**
     * 广播，RGB
     */
    public void setEndedRgb(int rgb) {
        mRecordTime = 0;
        startAdvertising((byte)0xCA, getRgbs(rgb), INTERVAL_CLICK);
        playVibrate();
    }

    /**
     * 广播，灯光定时
     */
    public void setTiming(int hour, int minute, int second) {
        // Hour, minute and second go into both packet forms unchanged, each cast to a byte.
        sendMessage((byte)0xA5, new byte[] {(byte)hour, (byte)minute, (byte)second},(byte)0xB2,
                new byte[] {(byte)hour, (byte)minute, (byte)second}, INTERVAL_CLICK);
        playVibrate();
    }

    /**
     * 广播，灯光定时关
     */
    public void setCancelTiming(int hour, int minute, int second) {
        sendMessage((byte)0x55, new byte[] {(byte)hour, (byte)minute, (byte)second},(byte)0xB3,
                new byte[] {(byte)hour, (byte)minute, (byte)second}, INTERVAL_CLICK);
        playVibrate();
    }

    /**
     * 广播，更多模式
     */
    public void setMoreMode(int index) {
        // Cases 0–4 and 6 delegate to moreMode, and 7 and 8 send a single MSC26A packet. Any other
        // index, such as 5, sends nothing but still vibrates.
        switch (index) {
            case 0:
                moreMode(0);
                break;
            case 1:
                moreMode(1);
                break;
            case 2:
                moreMode(2);
                break;
            case 3:
                moreMode(3);
                break;
            case 4:
                moreMode(4);
                break;
            case 6:
                moreMode(6);
                break;
            case 7:
                startAdvertising((byte)0xBC, new byte[] {}, INTERVAL_CLICK);
                break;
            case 8:
                startAdvertising((byte)0xBE, new byte[] {}, INTERVAL_CLICK);
                break;
            default:
                break;
        }
        playVibrate();
    }

    /**
     * 广播，RGB更多模式
     */
    public void setRgbMoreMode(int index) {
        switch (index) {
            case 0:
                moreMode(0);
                break;
            case 1:
                moreMode(1);
                break;
            case 2:
                moreMode(2);
                break;
            case 3:
                moreMode(3);
                break;
            case 4:
                moreMode(4);
                break;
            case 6:
                moreMode(6);
                break;
            case 7:
                startAdvertising((byte)0xBC, new byte[] {}, INTERVAL_CLICK);
                break;
            case 8:
                startAdvertising((byte)0xBE, new byte[] {}, INTERVAL_CLICK);
                break;
            case 9:
                // Preset colours reuse the same getRgbs scaling as setEndedRgb, for example
                // 0xFF0000 gives 250, 0, 0.
                startAdvertising((byte)0xCA, getRgbs(0xFF0000), INTERVAL_CLICK);
                break;
            case 10:
                startAdvertising((byte)0xCA, getRgbs(0x00FF00), INTERVAL_CLICK);
                break;
            case 11:
                startAdvertising((byte)0xCA, getRgbs(0x0000FF), INTERVAL_CLICK);
                break;
            case 12:
                startAdvertising((byte)0xCA, getRgbs(0xFFFF00), INTERVAL_CLICK);
                break;
            case 13:
                startAdvertising((byte)0xCA, getRgbs(0x00FFFF), INTERVAL_CLICK);
                break;
            case 14:
                startAdvertising((byte)0xCA, getRgbs(0xFF00FF), INTERVAL_CLICK);
                break;
            default:
                break;
        }
        playVibrate();
    }

    /**
     * 广播，风扇更多模式
     */
    public void setFanMoreMode(int index) {
        switch (index) {
            case 0:
                moreMode(0);
                break;
            case 1:
                moreMode(1);
                break;
            case 2:
                moreMode(2);
                break;
            case 3:
                moreMode(3);
                break;
            case 4:
                moreMode(4);
                break;
            case 6:
                moreMode(6);
                break;
            case 7:
                sendMessage((byte)0xD4, new byte[] {}, (byte) 0xD9, new byte[]{}, INTERVAL_CLICK);
                break;
            case 8:
                sendMessage((byte)0xD5, new byte[] {}, (byte) 0xD9, new byte[]{}, INTERVAL_CLICK);
                break;
            case 9:
                sendMessage((byte)0xD6, new byte[] {}, (byte) 0xD9, new byte[]{}, INTERVAL_CLICK);
                break;
            case 10:
                sendMessage((byte)0xD7, new byte[] {}, (byte) 0xD9, new byte[]{}, INTERVAL_CLICK);
                break;
            case 11:
                sendMessage((byte)0xDA, new byte[] {}, (byte) 0xDA, new byte[]{}, INTERVAL_CLICK);
                break;
            case 12:
                sendMessage((byte)0xD9, new byte[] {}, (byte) 0xDB, new byte[]{}, INTERVAL_CLICK);
                break;
            default:
                break;
        }
        playVibrate();
    }

    /**
     * Shared by setMoreMode, setRgbMoreMode and setFanMoreMode, so they share one currentIndex2
     * cycle. Indexes without a case here send nothing.
     */
    private void moreMode(int index) {
        switch (index) {
            case 0:
                sendMessage((byte)0xA3, new byte[] {}, (byte)0xA8, new byte[]{},
                        INTERVAL_CLICK);
                break;
            case 1:
                sendMessage((byte)0xA2, new byte[] {}, (byte)0xA8, new byte[]{},
                        INTERVAL_CLICK);
                break;
            case 2:
                sendMessage((byte)0xA4, new byte[] {}, (byte)0xA8, new byte[]{},
                        INTERVAL_CLICK);
                break;
            case 3:
                sendMessage((byte)0xA1, new byte[] {}, (byte)0xA7, new byte[]{},
                        INTERVAL_CLICK);
                break;
            case 6:
                // cycles through sub-modes 1..3
                if (currentIndex2 >= 3) {
                    currentIndex2 = 0;
                }
                // The index advances before sendMessage runs, so a call dropped by the throttle
                // still moves the cycle on to the next sub-mode.
                final int index1 = currentIndex2 + 1;
                currentIndex2 = index1;
                sendMessage((byte)0xA7, new byte[] {(byte) index1, 0, 0}, (byte)0xA8, new byte[]{},
                        INTERVAL_CLICK);
                break;
        }
    }

    /**
     * 广播，语音更多模式
     */
    public void setVoiceMoreMode(int index) {
        // Unlike the other mode setters, this one does not vibrate, and any index other than 0 or
        // 1 does nothing.
        switch (index) {
            case 0:
                sendMessage((byte)0xA3, new byte[] {}, (byte)0xA8, new byte[]{},
                        INTERVAL_CLICK);
                break;
            case 1:
                sendMessage((byte)0xA2, new byte[] {}, (byte)0xA8, new byte[]{},
                    INTERVAL_CLICK);
                break;

        }
    }

    /**
     * 广播，风扇“n档”档位
     */
    public void setFanIndex(int index) {
        // Only 0, 1 and 2 have their own cases; every other value, including negatives, falls to
        // the default pair.
        switch (index) {
            case 0:
                sendMessage((byte)0xD8, new byte[] {}, (byte)0xD7, new byte[]{},
                        INTERVAL_CLICK);
                break;
            case 1:
                sendMessage((byte)0xD2, new byte[] {}, (byte)0xD6, new byte[]{},
                        INTERVAL_CLICK);
                break;
            case 2:
                sendMessage((byte)0xD1, new byte[] {}, (byte)0xD5, new byte[]{},
                        INTERVAL_CLICK);
                break;
            default:
                sendMessage((byte)0xD0, new byte[] {}, (byte)0xD4, new byte[]{},
                        INTERVAL_CLICK);
                break;
        }
        playVibrate();
    }

    /**
     * 广播，风扇EE开关
     */
    public void fanEePowerSwitch(Boolean turn) {
        // The parameter is a boxed Boolean, so passing null throws NullPointerException on
        // unboxing.
        if (turn) {
            startAdvertising((byte)0xA0, new byte[]{},
                    INTERVAL_CLICK);
        } else {
            startAdvertising((byte)0xA1, new byte[]{},
                    INTERVAL_CLICK);
        }
        playVibrate();
    }

    /**
     * 广播，风扇EE开风扇
     */
    public void fanEeOpen() {
        startAdvertising((byte)0xD1, new byte[]{},
                INTERVAL_CLICK);
        playVibrate();
    }

    /**
     * 广播，风扇EE关风扇
     */
    public void fanEeClose() {
        startAdvertising((byte)0xD2, new byte[]{},
                INTERVAL_CLICK);
        playVibrate();
    }

    /**
     * 广播，风扇EE更多模式
     */
    public void setFanEeMoreMode(int index) {
        // Indexes 3, 4 and 5 send the same command. Indexes outside 0–5 send nothing but still
        // vibrate.
        switch (index) {
            case 0:
                startAdvertising((byte)0xDA, new byte[]{},
                        INTERVAL_CLICK);
                break;
            case 1:
                startAdvertising((byte)0xE2, new byte[]{},
                        INTERVAL_CLICK);
                break;
            case 2:
                startAdvertising((byte)0xDB, new byte[]{},
                        INTERVAL_CLICK);
                break;
            case 3:
                startAdvertising((byte)0xD9, new byte[]{},
                        INTERVAL_CLICK);
                break;
            case 4:
                startAdvertising((byte)0xD9, new byte[]{},
                        INTERVAL_CLICK);
                break;
            case 5:
                startAdvertising((byte)0xD9, new byte[]{},
                        INTERVAL_CLICK);
                break;
        }
        playVibrate();
    }

    /**
     * 广播，风扇EE设置速度档位
     */
    public void setFanEeSpeed(int index) {
        // Each speed 0–6 maps to one command with a three-byte zero payload. Other values send
        // nothing but still vibrate.
        switch (index) {
            case 0:
                startAdvertising((byte)0xD2, new byte[]{0x00, 0x00, 0x00},
                        INTERVAL_CLICK);
                break;
            case 1:
                startAdvertising((byte)0xDC, new byte[]{0x00, 0x00, 0x00},
                        INTERVAL_CLICK);
                break;
            case 2:
                startAdvertising((byte)0xDD, new byte[]{0x00, 0x00, 0x00},
                        INTERVAL_CLICK);
                break;
            case 3:
                startAdvertising((byte)0xDE, new byte[]{0x00, 0x00, 0x00},
                        INTERVAL_CLICK);
                break;
            case 4:
                startAdvertising((byte)0xDF, new byte[]{0x00, 0x00, 0x00},
                        INTERVAL_CLICK);
                break;
            case 5:
                startAdvertising((byte)0xE0, new byte[]{0x00, 0x00, 0x00},
                        INTERVAL_CLICK);
                break;
            case 6:
                startAdvertising((byte)0xE1, new byte[]{0x00, 0x00, 0x00},
                        INTERVAL_CLICK);
                break;
        }
        playVibrate();
    }

    /**
     * Vibrates for VIBRATE_DURATION, 60 ms, through the system service obtained from the
     * application context.
     */
    private void playVibrate() {
        Vibrator vibrator = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(VIBRATE_DURATION);
    }

    /**
     * The masks drop any alpha byte, and each 0–255 channel is scaled to 0–250: 0xFF gives 250 and
     * 0x80 (128) gives 125.49, truncated to 125.
     */
    private byte[] getRgbs(int rgb) {
        float dR = ((rgb & 0xff0000) >> 16) / 255f * 250;
        float dG = ((rgb & 0x00ff00) >> 8) / 255f * 250;
        float dB = (rgb & 0x0000ff) / 255f * 250;

        return new byte[] {
                (byte) dR,
                (byte) dG,
                (byte) dB
        };
    }
}
