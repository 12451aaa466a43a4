/*
 * Static helpers for UTF-8 text: reading zero-terminated byte buffers as strings, writing and
 * reading whole text files, and the Android release version.
 */
package com.lanvatia.aiengine.inner;

import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

public class FUN {
    public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    /**
     * The count of bytes before the first zero byte, at most max.
     */
    public static int strLen(byte[] bytes, int max) {
        // Clamping to the array length keeps a max above it in bounds; e.g. bytes {'a','b',0,'c'}
        // with max 10 gives 2, with max 1 gives 1.
        int n = Math.min(max, bytes.length);
        for (int i = 0; i < n; i++) {
            if (bytes[i] == 0) {
                return i;
            }
        }
        return n;
    }

    public static String bytesToUTF8String(byte[] bytes) {
        return bytesToUTF8String(bytes, bytes.length);
    }

    /**
     * The text of the first len bytes, ending at the first zero byte.
     */
    public static String bytesToUTF8String(byte[] bytes, int len) {
        // len is only an upper bound, so zero bytes after the text are dropped.
        return new String(bytes, 0, strLen(bytes, len), UTF8_CHARSET);
    }

    public static void saveStringFile(File file, String text) throws IOException {
        // The file is overwritten rather than appended to, and the stream is closed even when the
        // write fails.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(UTF8_CHARSET));
        }
    }

    public static String readStringFile(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // All bytes are gathered before decoding, so a multi-byte character split across two
        // 4096-byte reads still decodes correctly.
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                bytes.write(buf, 0, n);
            }
        }
        return new String(bytes.toByteArray(), UTF8_CHARSET);
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }
}
