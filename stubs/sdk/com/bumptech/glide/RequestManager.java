/* Stand-in for Glide (com.bumptech.glide, not served here): loads, decodes, transforms and shows images. */
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/** Starts loads in a context. */
public class RequestManager {
    final Context context;

    public RequestManager(Context context) {
        this.context = context;
    }

    /** A load that delivers the given resource class: Bitmap or Drawable. */
    public <ResourceType> RequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        return new RequestBuilder<>(this, resourceClass);
    }

    public RequestBuilder<Bitmap> asBitmap() {
        return as(Bitmap.class);
    }

    public RequestBuilder<Drawable> asDrawable() {
        return as(Drawable.class);
    }

    /** A load of a URL, a file path or a Uri string. */
    public RequestBuilder<Drawable> load(String string) {
        return asDrawable().load(string);
    }

    /** A load of a drawable or raw resource. */
    public RequestBuilder<Drawable> load(Integer resourceId) {
        return asDrawable().load(resourceId);
    }

    /** A load of a String, resource id, Uri, File, Bitmap or Drawable. */
    public RequestBuilder<Drawable> load(Object model) {
        return asDrawable().load(model);
    }
}
