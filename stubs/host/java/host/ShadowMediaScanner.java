/*
 * Stand-in for Android's media scanner: each file handed to scanFile is indexed under the next
 * id of the external images collection, and the listener gets its content URI, as on a phone.
 */
package host;

import android.content.ContentUris;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner {
    private static long lastId;

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        for (String path : paths) {
            if (callback != null) {
                callback.onScanCompleted(path, new File(path).isFile()
                        ? ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ++lastId) : null);
            }
        }
    }
}
