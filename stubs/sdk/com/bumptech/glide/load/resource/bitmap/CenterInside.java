/* Stand-in for Glide (com.bumptech.glide, not served here): loads, decodes, transforms and shows images. */
package com.bumptech.glide.load.resource.bitmap;

import android.graphics.Bitmap;

/** Scales the image down to fit inside the target; an image that fits stays as it is. */
public class CenterInside extends BitmapTransformation {
    @Override
    public Bitmap transform(Bitmap toTransform, int outWidth, int outHeight) {
        if (toTransform.getWidth() <= outWidth && toTransform.getHeight() <= outHeight) {
            return toTransform;
        }
        return TransformationUtils.fit(toTransform, outWidth, outHeight);
    }
}
