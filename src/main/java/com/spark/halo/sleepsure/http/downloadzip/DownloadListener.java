package com.spark.halo.sleepsure.http.downloadzip;

/**
 * Told once when DownloadZipService has fetched the zips of an update, on the main thread.
 */
public interface DownloadListener {

    /**
     * @param status DownloadZipService.DOWNLOAD_OK or DOWNLOAD_FAILED
     * @param data the files written, or the reason of the failure
     */
    void onResult(int status, Object data);
}
