/*
 * Builds the app's folder paths under the external storage root and resolves content or file URIs
 * to file system paths. The URI lookup is used to find the folder where update zips are kept.
 * getUpdateZipSubpath is the marker that getPathFromUri and findRemovableZipPath both search for.
 */
package com.spark.halo.sleepsure.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.annotation.RequiresApi;

import com.spark.halo.sleepsure.log.Logger;

public class FileUtils {

    private  static final String  TAG = "m";

    /**
     * Every other directory helper appends to this root, which ends in a slash. Each subfolder
     * therefore ends in a slash too.
     */
    public static String getBaseDir(){
        return Environment.getExternalStorageDirectory() + "/HaloSleepSureAlt/";
    }

    public static String getLogDir(){
        return getBaseDir() + "log/";
    }

    public static String getImageDir(){
        return getBaseDir() + "image/";
    }

    public static String getUpdateZipDir(){
        return getBaseDir() + "updateZip/";
    }

    /**
     * This path fragment starts and ends with a slash, so it only matches a whole folder name
     * inside a longer path.
     */
    public static String getUpdateZipSubpath(){
        return "/HaloSleepSureAlt/updateZip/";
    }

    /**
     * A null URI gives null. A URI with no scheme or with the file scheme gives its path directly.
     * A content URI is queried for the DATA column, and any other scheme gives null.
     */
    public static String getPathFromUri(Context context , Uri uri){
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        String data = null;
        if (scheme == null)
            data = uri.getPath();
        else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            data = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
            if (null != cursor) {
                // Rows are scanned until one has a path containing the update zip folder, and that
                // path is returned at once. If none matches, data keeps the last value read, which
                // may belong to an unrelated file.
                while (cursor.moveToNext()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    // If the column is missing, data keeps the value from the previous row, or
                    // stays null.
                    if (index > -1) {
                        data = cursor.getString(index);
                    }

                    if(data!=null && data.contains(getUpdateZipSubpath())){
                        cursor.close();
                        return data;
                    }

                }
                cursor.close();
            }
        }
        return data;
    }

    @RequiresApi(api = 29)
    public static String findRemovableZipPath(Context context){
        String path = FileUtils.getPathFromUri(context, MediaStore.Downloads.EXTERNAL_CONTENT_URI);

        Logger.error(TAG,"Find removable zip （path）：" + path);

        // Null and paths shorter than 10 characters are both treated as no match.
        if(path==null || path.length() < 10) {
            Logger.error(TAG,"No zip to delete");
            return "";
        }
        int partDirNamePos = path.indexOf(getUpdateZipSubpath());
        if(partDirNamePos < 0 ){
            return "";
        }
        String partDirPath = path.substring(0,partDirNamePos) + getUpdateZipSubpath();

        return partDirPath;
    }

}
