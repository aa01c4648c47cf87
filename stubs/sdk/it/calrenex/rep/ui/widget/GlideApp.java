/* Stand-in for the API that Glide's annotation processor generates from AppGlideModule (Glide is not served here). */
package it.calrenex.rep.ui.widget;

import android.content.Context;

/** Entry point of the app's image loads, as generated for AppGlideModule. */
public final class GlideApp {
    private GlideApp() {
    }

    /** Begins loads in the given context. */
    public static GlideRequests with(Context context) {
        return new GlideRequests(context);
    }
}
