/* Stand-in for Glide (com.bumptech.glide, not served here): loads, decodes, transforms and shows images. */
package com.bumptech.glide.load.resource.bitmap;

import android.graphics.Bitmap;

/** Fills the target with the image's middle, scaled to cover it. */
public class CenterCrop extends BitmapTransformation {
    @Override
    public Bitmap transform(Bitmap toTransform, int outWidth, int outHeight) {
        return TransformationUtils.centerCrop(toTransform, outWidth, outHeight);
    }
}
