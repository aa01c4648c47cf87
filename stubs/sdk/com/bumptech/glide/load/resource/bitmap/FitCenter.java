/* Stand-in for Glide (com.bumptech.glide, not served here): loads, decodes, transforms and shows images. */
package com.bumptech.glide.load.resource.bitmap;

import android.graphics.Bitmap;

/** Scales the image up or down to fit inside the target. */
public class FitCenter extends BitmapTransformation {
    @Override
    public Bitmap transform(Bitmap toTransform, int outWidth, int outHeight) {
        return TransformationUtils.fit(toTransform, outWidth, outHeight);
    }
}
