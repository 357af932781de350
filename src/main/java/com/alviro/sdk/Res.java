/*
 * Loads image files bundled as classpath resources under PREFIX, scales them for the screen
 * density, and caches the resulting Drawable by name for the life of the process. Each image is
 * assumed to be drawn at three times baseline density, so it is resized to its pixel size divided
 * by three, expressed in dp.
 */
package com.alviro.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

class Res {

    /**
     * For this package the prefix is "com/alviro/sdk/res/".
     */
    private static final String PREFIX = Res.class.getPackage().getName().replace(".", "/") + "/res/";

    /**
     * Static cache shared by every caller. Entries are never evicted and are keyed by name only,
     * not by context or density.
     */
    private static Map<String, Drawable> drawables = new HashMap<String, Drawable>();
    private static final float DRAWABLES_SCALE = 3f;

    public static Drawable getDrawable(Context context, String name) {
        Drawable drawable;
        // Uses containsKey rather than a null check because a failed load is cached as null; later
        // calls return that null without retrying.
        if (drawables.containsKey(name)) {
            drawable = drawables.get(name);
        } else {
            drawable = buildDrawable(context, name);
            drawables.put(name, drawable);
        }
        return drawable;
    }

    private static Drawable buildDrawable(Context context, String name) {
        Drawable drawable = null;
        // Read through the class loader of the context's class, so the file must be reachable on
        // that loader's classpath.
        InputStream in = context.getClass().getClassLoader().getResourceAsStream(PREFIX + name);
        if (in != null) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            try {
                in.close();
            } catch (IOException e) {
                // The bitmap is already decoded; a failed close loses nothing.
            }
            if (bitmap != null) {
                DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                float initialWidth = bitmap.getWidth();
                float initialHeight = bitmap.getHeight();
                // Example: a 96 px wide image becomes 32 dp. At density 2.0 that is 64 px; at 3.0
                // it stays 96 px and the check below skips rescaling. The casts truncate any
                // fraction.
                int imageWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, initialWidth / DRAWABLES_SCALE, displayMetrics);
                int imageHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, initialHeight / DRAWABLES_SCALE, displayMetrics);

                if (imageWidth != initialWidth || imageHeight != initialHeight) {
                    bitmap = Bitmap.createScaledBitmap(bitmap, imageWidth, imageHeight, true);
                }
                drawable = new BitmapDrawable(context.getResources(), bitmap);
            }
        }

        // Reached both when the resource is missing and when the bitmap fails to decode.
        if (drawable == null) {
            if (Logger.isLoggable(Log.ASSERT)) {
                Logger.wtf(Res.class, "Failed to load drawable. name: " + name);
            }
        }
        return drawable;
    }

}
