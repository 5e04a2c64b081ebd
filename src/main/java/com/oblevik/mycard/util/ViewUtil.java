/*
 * Applies one enabled state or invisibility to several views at once, and decodes an image blob
 * into a bitmap, which is null when the bytes are not a decodable image.
 */
package com.oblevik.mycard.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

public final class ViewUtil {

    private ViewUtil() {}

    public static void setEnabled(boolean enabled, View... views) {
        for (View view : views)
            view.setEnabled(enabled);
    }

    public static void invisible(View... views) {
        for (View view : views)
            view.setVisibility(View.INVISIBLE);
    }

    public static Bitmap fromBlob(byte[] blob) {
        return BitmapFactory.decodeByteArray(blob, 0, blob.length);
    }
}
