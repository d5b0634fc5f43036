/*
 * Helpers that get a profile image into the app: they open the gallery picker or the camera,
 * download a bitmap with the stored user token, shrink an image to about 20 KB and save it
 * privately, and open a uCrop screen. On Android 10 (API 29) and up, camera capture writes to a
 * new MediaStore record. On older versions it writes to a file kept in the static photoFile, which
 * getPhotoFile later returns. Picker, camera and cropper results come back to the caller's
 * onActivityResult.
 */
package com.spark.halo.sleepsure.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.core.os.EnvironmentCompat;
import androidx.fragment.app.Fragment;

import com.spark.halo.sleepsure.log.Logger;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

public class ImageUtil {
    private static String logTag = "p";

    /**
     * The picked image comes back in the fragment's onActivityResult under request code 2, the
     * same code pickImageFromActivity uses.
     */
    public static void pickImageFromFragment(Fragment fragment) {
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        fragment.startActivityForResult(intent, 2);
    }

    public static void pickImageFromActivity(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        activity.startActivityForResult(intent, 2);
    }

    /**
     * Target file of the latest pre-API-29 capture. It is set only on that path, so on API 29 and
     * up it keeps any earlier value, or null if there is none.
     */
    static File photoFile;

    /**
     * Returns the Uri the camera will write to. Returns null when no camera app resolves, when no
     * target can be created, or when an exception occurs, and the camera is launched only when a
     * Uri exists. With a null fragment the result goes to the activity, otherwise to the fragment,
     * under request code 101.
     */
    public static Uri takePhoto(Activity activity, Fragment fragment) {
        try {
            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Checking resolveActivity first avoids launching an intent no app handles; in that
            // case the method falls through to return null.
            if (captureIntent.resolveActivity(activity.getPackageManager()) != null) {

                Uri photoUri = null;
                if(Build.VERSION.SDK_INT >= 29) {
                    // Create image record and return Uri
                    photoUri = createPhotoUri(activity);
                } else {
                    File newPhotoFile = null;
                    try {
                        // Create file path
                        newPhotoFile = createPhotoFile();
                    } catch (IOException ex) {
                        Logger.error(logTag, "Error creating camera file："+ex.toString());
                        ex.printStackTrace();
                    }

                    // createPhotoFile returns null when storage is not mounted, so a missing file
                    // leaves photoUri null and no camera is started.
                    if (newPhotoFile != null) {
                        photoFile = newPhotoFile;
                        String mCurrentPhotoPath = photoFile.getAbsolutePath();
                        System.out.println("path = " + mCurrentPhotoPath);

                        Logger.info(logTag, "Android Version:" + Build.VERSION.SDK_INT);
                        if (Build.VERSION.SDK_INT >= 24) {
                            photoUri = FileProvider.getUriForFile(activity, "com.spark.halo.sleepsure.fileprovider", photoFile);
                        } else {
                            photoUri = Uri.fromFile(photoFile);
                        }
                        Logger.info(logTag, "photoFile:" + photoFile.toString());
                    } else {
                        Logger.info(logTag, "photoFile:null!!!");
                    }
                }
                if(photoUri != null) {
                    Logger.info(logTag, "photoUri:" + photoUri.toString());
                } else {
                    Logger.info(logTag, "photoUri:null!!!");
                }

                if(photoUri != null) {
                    /*拍照的结果不要以 Uri 的形式返回，而是需要输出到指定的文件*/
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        // Below Lollipop, every camera activity that matches the intent is
                        // explicitly granted read and write access to the Uri, rather than relying
                        // only on the intent flag added below.
                        List<ResolveInfo> resolvedIntentActivities = activity.getPackageManager().queryIntentActivities(captureIntent, PackageManager.MATCH_DEFAULT_ONLY);

                        for (ResolveInfo resolvedIntentInfo : resolvedIntentActivities) {
                            String packageName = resolvedIntentInfo.activityInfo.packageName;

                            activity.grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                    }

                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    if(fragment == null) {
                        activity.startActivityForResult(captureIntent, 101);
                    } else {
                        fragment.startActivityForResult(captureIntent, 101);
                    }
                }

                return photoUri;

            }
        } catch (Exception ex) {
            Logger.error(logTag, "camera error："+ex.toString());
            ex.printStackTrace();
        }

        return null;
    }

    public static File getPhotoFile() {
        return photoFile;
    }

    /*
    拍照保存图片
    */
    private static Uri createPhotoUri(Activity activity) {
        /*ContentValues 是我们希望这条记录被创建时包含的数据信息*/
        ContentValues values = new ContentValues();
        /*
        MediaStore常用的有三种
        Images ：包含系统中所有的图片，并且同样为这些图片指定了一个唯一的ID。
        Audio：包含系统中的音频文件，并同样指定了唯一的ID。
        Video：包含系统中的视频文件，并同样指定了一个唯一的ID。
        */
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "" + System.currentTimeMillis());
        /*用来告诉系统这个图片的相对路径*/
        if(Build.VERSION.SDK_INT >= 29) {
            // The display name is the current time in milliseconds, and the record goes in a
            // preventpro folder under Pictures.
            values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/preventpro");
        }
        // insert can return null, which takePhoto treats as having no target, so no camera is
        // started.
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/JPEG");

        /*insert provider uri to get a provider uri instance*/
        return activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /* 为拍照的图片创建本地文件,Create a img file for camera*/
    private static File createPhotoFile() throws IOException {
        /*
        因为知道拍下来的图片本来就会存到Img文件夹，
        那我们直接在启动相机之前就预先为它创建好图片的存放路径，
        系统应用的相机就可以顺着我们预设的路径直接拍照存过去。*/


        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
                Locale.getDefault()).format(new Date());
        // Names resolve only to the second, so two captures in the same second reuse one file
        // name.
        String name = timeStamp + ".jpg";
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                File.separator + Environment.DIRECTORY_PICTURES +
                File.separator + "abc"
                );

        if(!file.exists()){
            file.mkdirs();
        }

        File photoFile = new File(file, name);

        // Returns null unless the storage holding the file reports the mounted state, so callers
        // must check for null.
        if(!"mounted".equals(EnvironmentCompat.getStorageState(photoFile))) {
            photoFile = null;
        }

        return photoFile;
    }

    /*
    下载图片
    */
    public static Bitmap downloadBitmap(String fileName, Context context){
        try {
            // The token comes from the file PreferenceUtil.getPreferences opens and defaults to
            // empty. It is appended with '&', so fileName must already carry a query string.
            String token  = PreferenceUtil.getPreferences(context).getString("com.spark.halo.sleepsure.PREF_USER_TOKEN", "");
            URL imageUrl = new URL(fileName + "&token=" + token);
            Logger.error(logTag, "Download image link address："+fileName);
            // The cast means only https URLs work; any other scheme throws ClassCastException,
            // which is caught below, so the method returns null.
            HttpsURLConnection connection = (HttpsURLConnection) imageUrl.openConnection();
            try {
                connection.setConnectTimeout(30000);
                connection.connect();
                InputStream stream = connection.getInputStream();
                try {
                    // decodeStream returns null for bytes that are not an image, so callers get
                    // null for both decoding and network failures.
                    Bitmap profileBitmap = BitmapFactory.decodeStream(stream);//返回下载图片
                    return profileBitmap;
                } finally {
                    // The inner finally closes the stream and the outer one disconnects, even when
                    // decoding throws.
                    stream.close();
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            Logger.error(logTag, Log.getStackTraceString(e));
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Loads the image at photo and scales it down until its JPEG encoding at quality 85 is at most
     * 20480 bytes. It then writes the result as PNG into the app's private files directory and
     * returns that File. Returns null when photo is null, the bitmap cannot be loaded, or writing
     * fails; isSmallIcon only picks the _icon or _square name suffix.
     */
    public static File compressImageToFile(Activity activity, Uri photo, File photoFile, boolean isSmallIcon){
        if(photo != null) {
            Log.e("ImageUtil", "图片的 Uri（photo）:" + photo);
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), photo);
                Log.e("ImageUtil", "图片的 bitmap（photo）:" + bitmap);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                int options = 85;
                bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);//压缩bitmap

                //计算压缩比，将压缩后的图片kb控制在20kb
                int sz = 20 * 1024;
                float sz2 = sz;
                float size = baos.toByteArray().length;
                // Bytes scale roughly with area, so each side is scaled by the square root of the
                // size ratio. For example, 81920 bytes gives sqrt(20480 / 81920) = 0.5, which
                // halves each side. An image already under 20 KB keeps its size (zoom is capped
                // at 1).
                float zoom = Math.min(1f, (float) Math.sqrt(sz2 / size));
                Matrix matrix = new Matrix();
                matrix.setScale(zoom, zoom);
                Bitmap newBM = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                baos.reset();
                newBM.compress(Bitmap.CompressFormat.JPEG, options, baos);

                /**
                 *  后续操作减少过程次数,bitmap最佳压缩质量及baos.toByteArray().length;
                 *  后续操作要用到，节省压缩总时间
                 */
                bitmap = newBM;
                // If the area estimate was not enough, each pass shrinks both sides to 90%,
                // cutting the area to 81%, and re-encodes until the JPEG is 20480 bytes or less.
                // For example, if bytes track area, a 30000-byte result needs two passes, since
                // 30000 × 0.81 × 0.81 ≈ 19700.
                while (baos.toByteArray().length > sz) {
                    System.out.println(baos.toByteArray().length);
                    matrix = new Matrix();
                    matrix.setScale(0.9f, 0.9f);
                    newBM = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    baos.reset();
                    newBM.compress(Bitmap.CompressFormat.JPEG, options, baos);
                    bitmap = newBM;
                }

                String outputName;
                if(isSmallIcon){
                    outputName = "HaloSleepSureAltPhoto_" + Calendar.getInstance().getTimeInMillis() + "_icon.png";
                } else {
                    outputName = "HaloSleepSureAltPhoto_" + Calendar.getInstance().getTimeInMillis() + "_square.png";
                }
                FileOutputStream out = null;
                try {
                    // MODE_PRIVATE overwrites any file of the same name in getFilesDir(); names
                    // differ only by the millisecond timestamp.
                    out = activity.openFileOutput(outputName, Context.MODE_PRIVATE); //按照指定的模式，将图片写进去

                    // The 20 KB check above measures JPEG bytes, but this file is PNG-encoded from
                    // the final bitmap. A false return from compress becomes an IOException, so
                    // the method returns null.
                    if (!bitmap.compress(Bitmap.CompressFormat.PNG, 80, out)) {
                        throw new IOException("image not written");
                    }
                    out.flush();
                    out.close();

                } catch (IOException e) {
                    e.printStackTrace();
                    Logger.error(logTag, Log.getStackTraceString(e));
                    return null;
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            Logger.error(logTag, Log.getStackTraceString(e));
                        }
                    }
                }

                // This path is returned only when the write above succeeded.
                String imagePath = activity.getFilesDir().getPath() + "/" + outputName;
                try {
                    File file = new File(imagePath);
                    Logger.error(logTag, "Folder：" + file.getPath());
                    return file;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Crops srcImgUri into a JPEG in the cache directory and starts uCrop from the activity. isBtn
     * true gives a 1:1 crop with a circular dimmed overlay and an _icon name; false gives a 5:2
     * crop and a _square name. Unlike the fragment variant, exceptions here reach the caller.
     */
    public static void startCropFromActivity(Activity context, @NonNull Uri srcImgUri, boolean isBtn) {
        Log.e(logTag, "打开截图页面开始截图 activity");
        String destinationFileName = "HaloSleepSureAltPhoto_" + Calendar.getInstance().getTimeInMillis();
        if(isBtn) {
            destinationFileName += "_icon.jpg";
        } else {
            destinationFileName += "_square.jpg";
        }

        UCrop uCrop = UCrop.of(srcImgUri, Uri.fromFile(new File(context.getCacheDir(), destinationFileName)));
        uCrop = applyAspectRatio(uCrop, isBtn);
        uCrop = applyCropOptions(uCrop, isBtn);
        uCrop.start(context);
    }

    public static void startCropFromFragment(Context context, Fragment fragment, @NonNull Uri srcImgUri, boolean isBtn){
        try {
            Log.e(logTag, "打开截图页面开始截图 "+ "fragment");
            String destinationFileName = "HaloSleepSureAltPhoto_" + Calendar.getInstance().getTimeInMillis();
            if(isBtn) {
                destinationFileName += "_icon.jpg";
            } else {
                destinationFileName += "_square.jpg";
            }

            // start(context, fragment) routes the result to the fragment. Any exception is only
            // logged, so the caller gets no signal that cropping did not start.
            UCrop uCrop = UCrop.of(srcImgUri, Uri.fromFile(new File(context.getCacheDir(), destinationFileName)));
            uCrop = applyAspectRatio(uCrop, isBtn);
            uCrop = applyCropOptions(uCrop, isBtn);
            uCrop.start(context, fragment);
        } catch (Exception ex) {
            Logger.error(logTag, "screenshot error："+ex.toString());
        }
    }

    private static UCrop applyAspectRatio(@NonNull UCrop uCrop, boolean isCrop) {
        if(isCrop) {
            return uCrop.withAspectRatio(1, 1);
        }
        else {
            return uCrop.withAspectRatio(5, 2);
        }
    }

    private static UCrop applyCropOptions(@NonNull UCrop uCrop, boolean isCrop) {
        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        // The circular dimmed layer changes only the overlay shape; the output is still a
        // rectangular JPEG.
        options.setCircleDimmedLayer(isCrop);
        // Enables scaling on the first tab and no gestures on the other two.
        options.setAllowedGestures(UCropActivity.SCALE, UCropActivity.NONE, UCropActivity.NONE);
        return uCrop.withOptions(options);
    }

}
