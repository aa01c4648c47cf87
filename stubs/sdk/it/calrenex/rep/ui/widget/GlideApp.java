/* Stands for what Glide's annotation processor generates from AppGlideModule: the processor cannot run in this
 * build (kapt of Kotlin 1.3.72 fails on Java 17's javac, and only Java 17 and 25 are here), so it is written by
 * hand, as the processor would write it, on the real Glide. */
package it.calrenex.rep.ui.widget;

import android.content.Context;

import com.bumptech.glide.Glide;

/** Entry point of the app's image loads, as generated for AppGlideModule. */
public final class GlideApp {
    private GlideApp() {
    }

    /** Begins loads in the given context. */
    public static GlideRequests with(Context context) {
        return (GlideRequests) Glide.with(context);
    }
}
