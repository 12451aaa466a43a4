package com.lanvatia.aiengine.inner;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The SDK's log: every line goes to android.util.Log and, once setLogFile has set a file, is
 * appended to that file with its time and level.
 */
public class AILog {
    /**
     * Both are guarded by the class lock. sLogFile is set only once its writer has opened.
     */
    private static File sLogFile = null;
    private static Writer sLogWriter = null;

    /**
     * Always goes to android.util.Log, even when no file is set.
     */
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
        writeFile("I", tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        writeFile("E", tag, msg);
    }

    /**
     * Writes at warning level: Log.w, and W in the file.
     */
    public static void n(String tag, String msg) {
        Log.w(tag, msg);
        writeFile("W", tag, msg);
    }

    /**
     * Returns false when the file can't be opened for appending; the previous file is closed
     * either way. null stops writing to a file.
     */
    public static synchronized boolean setLogFile(File logFile) {
        // Closed first, so an old writer never stays open beside a new one.
        closeLogFile();
        if (null == logFile) {
            return true;
        }
        try {
            // Opened for appending, so an existing file keeps its lines.
            sLogWriter = new OutputStreamWriter(new FileOutputStream(logFile, true), FUN.UTF8_CHARSET);
        } catch (IOException ex) {
            Log.e("AILog", "setLogFile fail: " + ex.getMessage());
            return false;
        }
        sLogFile = logFile;
        return true;
    }

    public static synchronized File getLogFile() {
        return sLogFile;
    }

    /**
     * Its only caller is setLogFile, which holds the class lock.
     */
    private static void closeLogFile() {
        if (null != sLogWriter) {
            try {
                sLogWriter.close();
            } catch (IOException ignored) {
            }
        }
        sLogWriter = null;
        sLogFile = null;
    }

    private static synchronized void writeFile(String level, String tag, String msg) {
        if (null == sLogWriter) {
            return;
        }
        // Locale.US keeps the digits ASCII whatever the device locale.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try {
            sLogWriter.write(time + " " + level + "/" + tag + ": " + msg + "\n");
            // Flushed after every line, so the file is complete up to the last call.
            sLogWriter.flush();
        } catch (IOException ex) {
            // A failed write is only reported to Log; the writer stays set.
            Log.e("AILog", "write log file fail: " + ex.getMessage());
        }
    }
}
