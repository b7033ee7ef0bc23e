package com.miravo.clip.utility;

import java.io.RandomAccessFile;

/**
 * Writes raw text to a file under the shared log directory. After a failed open, or after close,
 * every append is silently dropped.
 */
public class TextFileLogger {

    private RandomAccessFile randomAccessFile;

    public void open(String pSubdirectory, String pLogName) {
        randomAccessFile = createFile(pSubdirectory, pLogName);
    }

    public void close() {
        try {
            if (randomAccessFile != null) {
                randomAccessFile.close();
            }
        } catch (Exception exception) {
            General.Log.d(exception.getMessage());
        } finally {
            randomAccessFile = null;
        }
    }

    public void appendLog(String pLog) {
        try {
            if (randomAccessFile != null) {
                // Opened with "rw" and truncated, so reopening an existing log replaces it.
                // writeBytes keeps only the low byte of each char.
                randomAccessFile.writeBytes(pLog);
            }
        } catch (Exception exception) {
            General.Log.d(exception.getMessage());
        }
    }

    private String getFileName(String pSubdirectory, String pLogName) {
        String result = null;
        try {
            // If the log directory is null, the path becomes "null/<name>" and the open fails;
            // that failure is only logged.
            result = String.format("%s/%s", Preferences.GetSharedLogCacheDirectory(pSubdirectory), pLogName);
        } catch (Exception exception) {
            General.Log.d(exception.getMessage());
        }
        return result;
    }

    private RandomAccessFile createFile(String pSubdirectory, String pLogName) {
        RandomAccessFile result = null;
        try {
            result = new RandomAccessFile(getFileName(pSubdirectory, pLogName), "rw");
            // A log opened again starts empty, so no tail of the earlier one stays behind.
            result.setLength(0);
        } catch (Exception exception) {
            General.Log.d(exception.getMessage());
        }
        return result;
    }

}
