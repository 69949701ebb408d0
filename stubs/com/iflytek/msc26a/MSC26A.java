/*
 * Stand-in for the vendor's MSC26A frame encoder, which no registry serves: the plainest working
 * encoding, the arguments in the order given, zero-padded to the frame's 26 bytes.
 */
package com.iflytek.msc26a;

import java.nio.ByteBuffer;

public class MSC26A {

    public static byte[] msc26(byte[] mac, byte[] uuid, byte[] uid, byte group, byte cmd, byte sn,
                               byte[] data, byte[] mac2, byte[] uuid2, byte[] uid2) {
        return ByteBuffer.allocate(26).put(mac).put(uuid).put(uid).put(group).put(cmd).put(sn)
                .put(data).put(mac2).put(uuid2).put(uid2).array();
    }
}
