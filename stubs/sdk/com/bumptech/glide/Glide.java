/* Stand-in for Glide (com.bumptech.glide, not served here): loads, decodes, transforms and shows images. */
package com.bumptech.glide;

import android.content.Context;

/** Entry point of image loads. */
public final class Glide {
    private Glide() {
    }

    /** Begins a load with the given context, which resolves resources and content Uris. */
    public static RequestManager with(Context context) {
        return new RequestManager(context);
    }
}
