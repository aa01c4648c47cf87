/* Stand-in for Glide (com.bumptech.glide, not served here): loads, decodes, transforms and shows images. */
package com.bumptech.glide.load.resource.bitmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

/** Rounds the image's corners with the given radius in pixels. */
public final class RoundedCorners extends BitmapTransformation {
    private final int roundingRadius;

    public RoundedCorners(int roundingRadius) {
        this.roundingRadius = roundingRadius;
    }

    @Override
    public Bitmap transform(Bitmap toTransform, int outWidth, int outHeight) {
        Bitmap out = Bitmap.createBitmap(toTransform.getWidth(), toTransform.getHeight(), Bitmap.Config.ARGB_8888);
        RectF bounds = new RectF(0, 0, toTransform.getWidth(), toTransform.getHeight());
        new Canvas(out).drawRoundRect(bounds, roundingRadius, roundingRadius, TransformationUtils.shaderPaint(toTransform));
        return out;
    }

    @Override
    public String toString() {
        return super.toString() + "(" + roundingRadius + ")";
    }
}
