/* Stand-in for Glide (com.bumptech.glide, not served here): loads, decodes, transforms and shows images. */
package com.bumptech.glide.load.resource.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

/** Drawing helpers of the transformations. */
final class TransformationUtils {
    private TransformationUtils() {
    }

    /** Scales the image to fit inside width x height, keeping its aspect ratio. */
    static Bitmap fit(Bitmap in, int width, int height) {
        float scale = Math.min((float) width / in.getWidth(), (float) height / in.getHeight());
        int outWidth = Math.max(1, Math.round(in.getWidth() * scale));
        int outHeight = Math.max(1, Math.round(in.getHeight() * scale));
        if (outWidth == in.getWidth() && outHeight == in.getHeight()) {
            return in;
        }
        return Bitmap.createScaledBitmap(in, outWidth, outHeight, true);
    }

    /** Scales the image to cover width x height, keeping its aspect ratio, and crops the middle. */
    static Bitmap centerCrop(Bitmap in, int width, int height) {
        if (in.getWidth() == width && in.getHeight() == height) {
            return in;
        }
        float scale = Math.max((float) width / in.getWidth(), (float) height / in.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((width - in.getWidth() * scale) / 2f, (height - in.getHeight() * scale) / 2f);
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(out).drawBitmap(in, matrix, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
        return out;
    }

    /** A paint that fills shapes with the image, placed at the origin. */
    static Paint shaderPaint(Bitmap in) {
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(in, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        return paint;
    }
}
