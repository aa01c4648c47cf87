/* Stand-in for Glide (com.bumptech.glide, not served here): loads, decodes, transforms and shows images. */
package com.bumptech.glide.load;

/** Where a loaded image came from. */
public enum DataSource {
    /** The device: a resource, a file, a content Uri, or a Bitmap or Drawable given as model. */
    LOCAL,
    /** The network. */
    REMOTE,
    /** The in-memory cache of decoded images. */
    MEMORY_CACHE
}
