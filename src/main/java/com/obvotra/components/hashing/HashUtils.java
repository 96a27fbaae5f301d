/*
 * Computes MD5 digests of text or of a file's bytes and writes them as 32 lower-case hex
 * characters. Both public methods get a fresh MessageDigest from newDigest and finish with toHex.
 * Both return null instead of throwing when the input is missing, MD5 is unavailable or reading
 * fails.
 */
package com.obvotra.components.hashing;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lower-case hex strings.
 */
public class HashUtils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * MD5 of the UTF-8 bytes of text, or null when text is null.
     */
    public static String hash(String text) {
        if (text == null) {
            return null;
        }
        MessageDigest md = newDigest();
        if (md == null) {
            return null;
        }
        return toHex(md.digest(text.getBytes(Charset.forName("UTF-8"))));
    }

    /**
     * MD5 of the contents of file, or null when it cannot be read.
     */
    public static String computeHash(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        MessageDigest md = newDigest();
        if (md == null) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // Reads the file in 8 KB chunks, so a large file never sits in memory whole. The
            // finally block closes the stream whether reading succeeds or fails.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                md.update(buffer, 0, read);
            }
            return toHex(md.digest());
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    private static String toHex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Each byte gives two characters, high nibble first. The mask after the shift drops
            // the sign bits, so byte -1 gives "ff" rather than a negative index.
            out[2 * i] = HEX[(bytes[i] >> 4) & 0xf];
            out[2 * i + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(out);
    }
}
