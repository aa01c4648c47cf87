/* Stand-in for Glide (com.bumptech.glide, not served here): loads, decodes, transforms and shows images. */
package com.bumptech.glide.request;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterInside;
import com.bumptech.glide.load.resource.bitmap.FitCenter;

import java.util.Arrays;
import java.util.List;

/**
 * The options of a load: its size, its transformations, its error placeholder and its disk cache
 * strategy. The setters change these options and return them.
 */
public abstract class BaseRequestOptions<T extends BaseRequestOptions<T>> {
    /** The size to load at; 0 means the target's own size. */
    protected int overrideWidth;
    protected int overrideHeight;
    /** Applied in order to the decoded image; null when none is set. */
    protected List<BitmapTransformation> transformations;
    /** Shown when the load fails; 0 means none. */
    protected int errorId;
    protected DiskCacheStrategy diskCacheStrategy;

    public T override(int width, int height) {
        overrideWidth = width;
        overrideHeight = height;
        return self();
    }

    public T override(int size) {
        return override(size, size);
    }

    public T centerInside() {
        return transforms(new CenterInside());
    }

    public T fitCenter() {
        return transforms(new FitCenter());
    }

    /** Replaces the transformations with the given ones, applied in order. */
    public T transforms(BitmapTransformation... transformations) {
        this.transformations = Arrays.asList(transformations);
        return self();
    }

    public T error(int resourceId) {
        errorId = resourceId;
        return self();
    }

    public T diskCacheStrategy(DiskCacheStrategy strategy) {
        diskCacheStrategy = strategy;
        return self();
    }

    /** Takes over each option that the given options set. */
    public T apply(BaseRequestOptions<?> other) {
        if (other.overrideWidth != 0 || other.overrideHeight != 0) {
            override(other.overrideWidth, other.overrideHeight);
        }
        if (other.transformations != null) {
            transformations = other.transformations;
        }
        if (other.errorId != 0) {
            errorId = other.errorId;
        }
        if (other.diskCacheStrategy != null) {
            diskCacheStrategy = other.diskCacheStrategy;
        }
        return self();
    }

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }
}
