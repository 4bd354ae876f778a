package com.pelrirel.applock.lo.view;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * Turns a drawn pattern into the string stored under "pass".
 */
public class LockPatternUtils {

    /**
     * SHA-1 over one byte per cell (row * 3 + column), in drawing order, as lowercase hex.
     */
    public static String patternToSha1(List<LockPatternView.Cell> pattern) {
        byte[] bytes = new byte[pattern.size()];
        for (int i = 0; i < pattern.size(); i++) {
            LockPatternView.Cell cell = pattern.get(i);
            bytes[i] = (byte) (cell.getRow() * 3 + cell.getColumn());
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(bytes);
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1.
            throw new IllegalStateException(e);
        }
    }
}
