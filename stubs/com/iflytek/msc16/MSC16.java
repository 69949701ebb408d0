/*
 * Stand-in for the vendor's MSC16 frame encoder, which no registry serves: the plainest working
 * encoding, the arguments in the order given, zero-padded to the frame's 16 bytes.
 */
package com.iflytek.msc16;

import java.nio.ByteBuffer;

public class MSC16 {

    public static byte[] msc16(byte[] mac, byte[] uuid, byte group, byte cmd, byte sn, byte[] data) {
        return ByteBuffer.allocate(16).put(mac).put(uuid).put(group).put(cmd).put(sn).put(data).array();
    }
}
