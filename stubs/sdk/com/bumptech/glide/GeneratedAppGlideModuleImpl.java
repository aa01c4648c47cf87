/* Stands for what Glide's annotation processor generates from AppGlideModule: the processor cannot run in this
 * build (kapt of Kotlin 1.3.72 fails on Java 17's javac, and only Java 17 and 25 are here), so it is written by
 * hand, as the processor would write it, on the real Glide. */
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.RequestManagerRetriever;

import java.util.Collections;
import java.util.Set;

import it.calrenex.rep.ui.widget.GlideRequests;

/** Glide finds this class by name: it hands on to the app's AppGlideModule and makes GlideRequests. */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final it.calrenex.rep.ui.widget.AppGlideModule appGlideModule = new it.calrenex.rep.ui.widget.AppGlideModule();

    GeneratedAppGlideModuleImpl(Context context) {
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        return GlideRequests::new;
    }
}
