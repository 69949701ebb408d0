/*
 * Formats each byte as two uppercase hex digits, so {0x0A, -1} gives "0AFF"; an empty array gives
 * "".
 */
package com.torsavik.cxwblelight.utils;

/**
 * 字符串工具类
 */
public class StringUtils {

    /**
     * 字节数组转十六进制字符串（大写，无分隔符）
     */
    public static String bytes2HexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02X", b));
        }
        return builder.toString();
    }
}
