/*
 * Saves and loads the profile photo as a PNG in the app's private files directory, with
 * profileType 1 mapped to the icon file and 2 to the square file. saveProfilePhoto writes the file
 * that loadProfilePhoto later reads by the same name.
 */
package com.spark.halo.sleepsure.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.spark.halo.sleepsure.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoStorage
{
    private static final String TAG = "t";	/*日志标签*/

    /**
     * Returns true only if compress succeeded and no stream error occurred; any profileType other
     * than 1 or 2 leaves the file name empty.
     */
    public static boolean saveProfilePhoto(int profileType, Bitmap photo, Context context){
        Log.e(TAG, "\u4fdd\u5b58\u5934\u50cf\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01");
        String name = "";
        if(profileType == 1) {
            name = "halosleepsure_photo_icon.png";
        }
        else if(profileType == 2) {
            name = "halosleepsure_photo_square.png";
        }

        boolean ret = true;
        FileOutputStream out = null;	/*存放图片的文件,File的输出流*/
        try
        {
            out = context.openFileOutput(name, Context.MODE_PRIVATE); //按照指定的模式，将图片写进去
            // ret takes compress's result, so an encoding failure returns false without throwing.
            ret = photo.compress(Bitmap.CompressFormat.PNG, 100, out);	/*压缩成png压缩格式的文件，quility为：100*/
            out.flush();
            out.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            Logger.error(TAG, Log.getStackTraceString(e));
            ret = false;
        }
        finally
        {
            // This closes the stream when compress or flush threw first; a failure to close here
            // also marks the save as failed.
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    Logger.error(TAG, Log.getStackTraceString(e));
                    ret = false;
                }
            }
        }

        if(ret == false){
            Logger.error(TAG, "Error downloading image file\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01");
        }

        return ret;
    }

    /**
     * Returns null when profileType is neither 1 nor 2, when the file does not exist, or when
     * decoding throws; decodeFile itself returns null for unreadable data.
     */
    public static Bitmap loadProfilePhoto(int profileType, Context context) {
        String path = "";
        if(profileType == 1) {
            path = context.getFilesDir().getPath() + "/" + "halosleepsure_photo_icon.png";
        }
        else if(profileType == 2) {
            path = context.getFilesDir().getPath() + "/" + "halosleepsure_photo_square.png";
        }

        try {
            // path is never null here; the empty check is what filters out unknown profile types.
            if(path != null && !path.equals("")) {
                Bitmap bitmap;
                File file = new File(path);
                Logger.error(TAG, "Read folder："+file.getPath());
                if(file.exists()) {
                    try {
                        bitmap = BitmapFactory.decodeFile(file.getPath());
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.error(TAG, Log.getStackTraceString(e));
                        return null;
                    }

                    return bitmap;
                }
                else {
                    return null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

}
