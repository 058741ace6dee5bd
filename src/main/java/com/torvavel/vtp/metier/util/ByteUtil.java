package com.torvavel.vtp.metier.util;

public class ByteUtil {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Deux caracteres hexadecimaux par octet, dans l'ordre : {0x0A, 0xFF} donne "0AFF".
     */
    public static String bytesToHex(byte[] octets) {
        StringBuilder sb = new StringBuilder(octets.length * 2);
        for (byte octet : octets) {
            sb.append(bytesToHex(octet));
        }
        return sb.toString();
    }

    public static String bytesToHex(byte octet) {
        return "" + HEX[(octet >> 4) & 0x0F] + HEX[octet & 0x0F];
    }
}
