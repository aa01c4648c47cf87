/* Stand-in for Glide (com.bumptech.glide, not served here): loads, decodes, transforms and shows images. */
package com.bumptech.glide.module;

/**
 * Base of the app's Glide module, which the generated GlideApp API belongs to. The app's module
 * changes no option, so there is nothing here for it to override.
 */
public abstract class AppGlideModule {
}
