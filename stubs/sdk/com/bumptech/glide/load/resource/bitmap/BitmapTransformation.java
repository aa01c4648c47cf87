/* Stand-in for Glide (com.bumptech.glide, not served here): loads, decodes, transforms and shows images. */
package com.bumptech.glide.load.resource.bitmap;

import android.graphics.Bitmap;

/**
 * A change to a decoded image. Transformations never change the bitmap they are given, which may
 * be shared through the memory cache.
 */
public abstract class BitmapTransformation {

    /**
     * Transforms the image for a target of outWidth x outHeight pixels (the image's own size
     * when the target's size is not known).
     */
    public abstract Bitmap transform(Bitmap toTransform, int outWidth, int outHeight);

    /** Identifies the transformation in cache keys. */
    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
