// uCrop stand-in (stubs/): the crop screen. It reads the source image through the ContentResolver,
// turns it upright from its EXIF orientation, cuts the centred largest part with the requested
// aspect ratio and shows it (dimmed outside a circle when asked). "Crop" writes it to the output Uri
// in the requested format and returns that Uri; "Cancel" or Back returns no data. A source that
// can't be read returns RESULT_ERROR.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.halosleep.sleepsurealt.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends Activity {

    public static final int NONE = 0;
    public static final int SCALE = 1;

    /** Longest side of the decoded source; larger pictures are sampled down. */
    private static final int MAX_SOURCE_SIDE = 2048;

    private Bitmap cropped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        try {
            cropped = crop(extras.getParcelable(UCrop.EXTRA_INPUT_URI),
                    extras.getFloat(UCrop.EXTRA_ASPECT_RATIO_X), extras.getFloat(UCrop.EXTRA_ASPECT_RATIO_Y));
        } catch (IOException | RuntimeException e) {
            // No Intent goes with RESULT_ERROR, so the Throwable that uCrop puts under its error
            // extra is not there to read back.
            setResult(UCrop.RESULT_ERROR);
            finish();
            return;
        }
        setContentView(buildScreen(extras.getBoolean(UCrop.EXTRA_CIRCLE_DIMMED_LAYER)));
    }

    private Bitmap crop(Uri source, float aspectX, float aspectY) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_SOURCE_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        if (bitmap == null) throw new IOException("Can't decode " + source);
        int degrees = 0;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            int orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) degrees = 90;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) degrees = 180;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_270) degrees = 270;
        } catch (IOException e) {
            // no EXIF: keep the picture as it is
        }
        if (degrees != 0) {
            Matrix upright = new Matrix();
            upright.setRotate(degrees);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), upright, true);
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int cropWidth = width;
        int cropHeight = height;
        // The cut is fixed at the centre, at the largest size that fits the ratio: a 2000×1500
        // bitmap at 1:1 gives 1500×1500 starting at x 250. uCrop lets the user move, scale and
        // rotate the crop.
        if (aspectX > 0 && aspectY > 0) {
            if (width * aspectY > height * aspectX) {
                cropWidth = Math.round(height * aspectX / aspectY);
            } else {
                cropHeight = Math.round(width * aspectY / aspectX);
            }
        }
        return Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
    }

    private LinearLayout buildScreen(boolean circle) {
        Context context = this;
        ImageView preview = new ImageView(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                if (!circle) return;
                Path hole = new Path();
                hole.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
                canvas.save();
                canvas.clipOutPath(hole);
                canvas.drawColor(0x99000000);
                canvas.restore();
            }
        };
        preview.setImageBitmap(cropped);
        preview.setAdjustViewBounds(true);

        Button cancel = new Button(context);
        cancel.setText("Cancel");
        cancel.setOnClickListener(v -> finish());
        Button done = new Button(context);
        done.setText("Crop");
        done.setId(R.id.menu_crop);
        done.setOnClickListener(v -> save());

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.CENTER);
        buttons.addView(cancel);
        buttons.addView(done);

        LinearLayout screen = new LinearLayout(context);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setGravity(Gravity.CENTER);
        screen.setBackgroundColor(0xFF000000);
        screen.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        screen.addView(buttons);
        return screen;
    }

    private void save() {
        Bundle extras = getIntent().getExtras();
        Uri output = extras.getParcelable(UCrop.EXTRA_OUTPUT_URI);
        String format = extras.getString(UCrop.EXTRA_COMPRESSION_FORMAT, Bitmap.CompressFormat.JPEG.name());
        // a file Uri is written straight to its file, as ContentResolver reads one
        try (OutputStream out = "file".equals(output.getScheme()) ? new FileOutputStream(output.getPath())
                : getContentResolver().openOutputStream(output)) {
            cropped.compress(Bitmap.CompressFormat.valueOf(format), 90, out);
            // Only the output Uri is returned; uCrop's result also carries the crop's aspect
            // ratio, size and offsets.
            setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        } catch (IOException | RuntimeException e) {
            setResult(UCrop.RESULT_ERROR);
        }
        finish();
    }
}
