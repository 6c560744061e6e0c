package cn.velsalin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class MD5Util {

    /**
     * @param message text to digest, as UTF-8
     * @return the MD5 digest as 32 lowercase hex digits
     */
    static String getMessageDigest(String message) {
        try {
            // A null message throws NullPointerException.
            byte[] digest = MessageDigest.getInstance("MD5").digest(message.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x formats a negative byte as its unsigned value, e.g. -1 as "ff", so every
                // byte gives two digits.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
