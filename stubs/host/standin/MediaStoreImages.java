package standin;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

/**
 * The phone's media store, in place of Robolectric's shadow (which hands back a blank 100x100 bitmap for any
 * Uri): getBitmap decodes the picture at the Uri, as Android does. Set in src/test/resources/robolectric.properties.
 */
@Implements(MediaStore.Images.Media.class)
public class MediaStoreImages {

    @Implementation
    protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
        try (InputStream in = resolver.openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }
}
