/* Stand-in for Glide (com.bumptech.glide, not served here): loads, decodes, transforms and shows images. */
package com.bumptech.glide.request.target;

import android.graphics.drawable.Drawable;

/** What a load delivers into: an ImageView, or the Future of a submitted load. */
public interface Target<R> {
    /** Takes the loaded resource. */
    void onResourceReady(R resource);

    /** Takes the failure; errorDrawable is the error placeholder, or null. */
    void onLoadFailed(Drawable errorDrawable);
}
