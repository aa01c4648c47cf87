/* Stand-in for Glide (com.bumptech.glide, not served here): loads, decodes, transforms and shows images. */
package com.bumptech.glide.load.engine;

/**
 * Which data a load keeps in the disk cache. The stand-in keeps decoded images in memory only, so
 * the strategy is recorded with the options and changes nothing.
 */
public final class DiskCacheStrategy {
    /** Keep both the fetched data and the decoded image. */
    public static final DiskCacheStrategy ALL = new DiskCacheStrategy();

    private DiskCacheStrategy() {
    }
}
