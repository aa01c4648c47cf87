/*
 * Marks the app's Glide module, from which Glide's annotation processor generates its API.
 */
package it.calrenex.rep.ui.widget

import com.bumptech.glide.annotation.GlideModule

@GlideModule
class AppGlideModule : com.bumptech.glide.module.AppGlideModule()
