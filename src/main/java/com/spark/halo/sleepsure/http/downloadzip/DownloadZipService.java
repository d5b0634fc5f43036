package com.spark.halo.sleepsure.http.downloadzip;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.spark.halo.sleepsure.log.Logger;
import com.spark.halo.sleepsure.utils.ApiUrls;
import com.spark.halo.sleepsure.utils.AppFiles;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches the firmware zips of an offered update into the app's files folder, under the backup
 * names of AppFiles: for each device to update its new version, the one to flash, and its current
 * version, flashed back when the device stays silent after the update. A version names a file
 * under the zip URL. Bound once per offer: the download starts with the binding, and the callback
 * set on the service hears the result on the main thread, also when it is set after the end.
 */
public class DownloadZipService extends Service {
    private static final String TAG = "DownloadZipService";

    public static final String UPDATE_TRACKER_EXTRA = "DownloadZipService.UPDATE_TRACKER_EXTRA";
    public static final String UPDATE_BSTATION_EXTRA = "DownloadZipService.UPDATE_BSTATION_EXTRA";
    public static final String TRACKER_VERSION_OLD_EXTRA = "DownloadZipService.TRACKER_VERSION_OLD_EXTRA";
    public static final String TRACKER_VERSION_NEW_EXTRA = "DownloadZipService.TRACKER_VERSION_NEW_EXTRA";
    public static final String BSTATION_VERSION_OLD_EXTRA = "DownloadZipService.BSTATION_VERSION_OLD_EXTRA";
    public static final String BSTATION_VERSION_NEW_EXTRA = "DownloadZipService.BSTATION_VERSION_NEW_EXTRA";
    public static final String TRACKER_ZIP_URL_EXTRA = "DownloadZipService.TRACKER_ZIP_URL_EXTRA";
    public static final String BSTATION_ZIP_URL_EXTRA = "DownloadZipService.BSTATION_ZIP_URL_EXTRA";

    public static final int DOWNLOAD_OK = 0;
    public static final int DOWNLOAD_FAILED = 1;

    private final IBinder binder = new LocalBinder();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private DownloadListener callback;
    private Integer status;
    private Object data;

    public class LocalBinder extends Binder {
        public DownloadZipService getService() {
            return DownloadZipService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        final Map<File, String> files = new LinkedHashMap<>();
        File dir = getFilesDir();
        if (intent.getBooleanExtra(UPDATE_TRACKER_EXTRA, false)) {
            String url = intent.getStringExtra(TRACKER_ZIP_URL_EXTRA);
            put(files, url, intent.getStringExtra(TRACKER_VERSION_NEW_EXTRA), new File(dir, AppFiles.newBackupZipName));
            put(files, url, intent.getStringExtra(TRACKER_VERSION_OLD_EXTRA), new File(dir, AppFiles.oldBackupZipName));
        }
        if (intent.getBooleanExtra(UPDATE_BSTATION_EXTRA, false)) {
            String url = intent.getStringExtra(BSTATION_ZIP_URL_EXTRA);
            put(files, url, intent.getStringExtra(BSTATION_VERSION_NEW_EXTRA), new File(dir, AppFiles.newBsBackupZipName));
            put(files, url, intent.getStringExtra(BSTATION_VERSION_OLD_EXTRA), new File(dir, AppFiles.oldBsBackupZipName));
        }
        new Thread(() -> download(files), TAG).start();
        return binder;
    }

    /**
     * The zip of a version is the file of that name under the URL; without a version there is none.
     */
    private static void put(Map<File, String> files, String url, String version, File file) {
        if (url != null && version != null && !version.isEmpty()) {
            files.put(file, url + (url.endsWith("/") ? "" : "/") + version);
        }
    }

    private void download(Map<File, String> files) {
        OkHttpClient client = ApiUrls.createHttpClient(TAG);
        List<File> written = new ArrayList<>();
        String failure = files.isEmpty() ? "no firmware to download" : null;
        for (Map.Entry<File, String> file : files.entrySet()) {
            Logger.info(TAG, "download " + file.getValue() + " -> " + file.getKey().getName());
            try (Response response = client.newCall(new Request.Builder().url(file.getValue()).build()).execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code() + " for " + file.getValue());
                }
                try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file.getKey())) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
                written.add(file.getKey());
            } catch (IOException | IllegalArgumentException e) {
                Logger.error(TAG, "download failed: " + e);
                file.getKey().delete();
                failure = String.valueOf(e.getMessage());
            }
        }
        final int result = failure == null ? DOWNLOAD_OK : DOWNLOAD_FAILED;
        final Object resultData = failure == null ? written : failure;
        mainHandler.post(() -> {
            status = result;
            data = resultData;
            deliver();
        });
    }

    /**
     * The listener is told once, at the end of the download or at once if it has ended.
     */
    public void setCallback(DownloadListener callback) {
        this.callback = callback;
        deliver();
    }

    private void deliver() {
        if (callback != null && status != null) {
            DownloadListener listener = callback;
            callback = null;
            listener.onResult(status, data);
        }
    }
}
