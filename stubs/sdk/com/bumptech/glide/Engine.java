/* Stand-in for Glide (com.bumptech.glide, not served here): loads, decodes, transforms and shows images. */
package com.bumptech.glide;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Runs the loads: fetches the model's data (URLs through OkHttp), decodes it with BitmapFactory at
 * the size asked for, applies the transformations, and keeps the results in a memory cache.
 */
final class Engine {
    static final Engine INSTANCE = new Engine();

    private static final int LOADING_THREADS = 4;

    private final ExecutorService executor = Executors.newFixedThreadPool(LOADING_THREADS, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "glide-load");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final OkHttpClient client = new OkHttpClient();
    private final LruCache<String, Bitmap> memoryCache =
            new LruCache<String, Bitmap>((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return Math.max(1, value.getByteCount());
                }
            };
    /** The load each ImageView was last given; used on the main thread only. */
    private final Map<ImageView, Object> viewLoads = new WeakHashMap<>();

    private Engine() {
    }

    /** Makes the given load the view's current one, in place of any earlier one. */
    void bind(ImageView view, Object load) {
        viewLoads.put(view, load);
    }

    boolean isBound(ImageView view, Object load) {
        return viewLoads.get(view) == load;
    }

    void execute(Runnable load) {
        executor.execute(load);
    }

    static void runOnMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** The memory cache key of a load, or null for models that can't be told apart by value. */
    static String cacheKey(Object model, int width, int height, List<BitmapTransformation> transformations) {
        if (!(model instanceof String || model instanceof Integer || model instanceof Uri || model instanceof File)) {
            return null;
        }
        return model.getClass().getSimpleName() + ":" + model + "|" + width + "x" + height + "|" + transformations;
    }

    Bitmap cached(String key) {
        return key == null ? null : memoryCache.get(key);
    }

    /**
     * Loads the model's image for a target of width x height pixels (0: not known), from the
     * memory cache when it is there. Runs on a loading thread; source[0] is set to where the
     * image came from.
     */
    Bitmap load(Context context, Object model, int width, int height, List<BitmapTransformation> transformations,
                String key, DataSource[] source) throws GlideException {
        Bitmap bitmap = cached(key);
        if (bitmap != null) {
            source[0] = DataSource.MEMORY_CACHE;
            return bitmap;
        }
        source[0] = DataSource.LOCAL;
        try {
            bitmap = decode(context, model, width, height, source);
        } catch (GlideException e) {
            throw e;
        } catch (Exception e) {
            throw new GlideException("Failed to load " + model, e);
        }
        if (bitmap == null) {
            throw new GlideException("Failed to decode " + model, null);
        }
        if (transformations != null) {
            int outWidth = width > 0 ? width : bitmap.getWidth();
            int outHeight = height > 0 ? height : bitmap.getHeight();
            for (BitmapTransformation transformation : transformations) {
                bitmap = transformation.transform(bitmap, outWidth, outHeight);
            }
        }
        if (key != null) {
            memoryCache.put(key, bitmap);
        }
        return bitmap;
    }

    private Bitmap decode(Context context, Object model, int width, int height, DataSource[] source)
            throws IOException, GlideException {
        if (model == null) {
            throw new GlideException("Received null model", null);
        }
        if (model instanceof Bitmap) {
            return (Bitmap) model;
        }
        if (model instanceof Drawable) {
            return draw((Drawable) model, width, height);
        }
        if (model instanceof Integer) {
            return decodeResource(context, (Integer) model, width, height);
        }
        if (model instanceof String) {
            // A path or a string without a scheme names a file.
            String string = (String) model;
            Uri uri = Uri.parse(string);
            model = string.startsWith("/") || uri.getScheme() == null ? Uri.fromFile(new File(string)) : uri;
        }
        if (model instanceof File) {
            model = Uri.fromFile((File) model);
        }
        if (!(model instanceof Uri)) {
            throw new GlideException("No loader for model " + model.getClass().getName(), null);
        }
        Uri uri = (Uri) model;
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            source[0] = DataSource.REMOTE;
            return decodeBytes(fetch(uri.toString()), width, height);
        }
        try (InputStream in = "file".equals(scheme)
                ? new FileInputStream(uri.getPath())
                : context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new GlideException("No data at " + uri, null);
            }
            return decodeBytes(readAll(in), width, height);
        }
    }

    private byte[] fetch(String url) throws IOException, GlideException {
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new GlideException("Request failed with status code: " + response.code() + " for " + url, null);
            }
            return response.body().bytes();
        }
    }

    /** Decodes a bitmap resource at the size asked for; drawable resources (vectors, shapes) are drawn. */
    private static Bitmap decodeResource(Context context, int id, int width, int height) {
        Resources resources = context.getResources();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, id, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return draw(context.getDrawable(id), width, height);
        }
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, width, height);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(resources, id, options);
    }

    private static Bitmap decodeBytes(byte[] data, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, width, height);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /** The largest power of two that keeps the image at least as large as each known side. */
    private static int sampleSize(int imageWidth, int imageHeight, int width, int height) {
        int sample = 1;
        if (width <= 0 && height <= 0) {
            return sample;
        }
        while ((width <= 0 || imageWidth / (sample * 2) >= width) && (height <= 0 || imageHeight / (sample * 2) >= height)) {
            sample *= 2;
        }
        return sample;
    }

    /** The drawable as a bitmap, at its own size, or at the target's when it has none. */
    private static Bitmap draw(Drawable drawable, int width, int height) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int outWidth = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : Math.max(1, width);
        int outHeight = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : Math.max(1, height);
        Bitmap bitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        Drawable copy = drawable.getConstantState() != null ? drawable.getConstantState().newDrawable().mutate() : drawable;
        copy.setBounds(0, 0, outWidth, outHeight);
        copy.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
