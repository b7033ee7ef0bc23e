/*
 * Callback that receives the enqueued download ID (0 on failure) and its record.
 */
package com.miravo.clip.utility.remote.model.downloader.file;

public interface IFileDownloaderListener {
    void startDownloadResult(Long downloadID, String record);
}
