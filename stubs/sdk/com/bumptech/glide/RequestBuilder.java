/* Stand-in for Glide (com.bumptech.glide, not served here): loads, decodes, transforms and shows images. */
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.List;
import java.util.concurrent.Future;

/**
 * A load of one model, delivered as a Bitmap or a Drawable. The image is loaded on a loading
 * thread and delivered on the main thread: first to the listener, then, unless the listener
 * handled it, to the target.
 */
public class RequestBuilder<TranscodeType> extends BaseRequestOptions<RequestBuilder<TranscodeType>> {
    private final Context context;
    private final Class<TranscodeType> transcodeClass;
    private Object model;
    private RequestListener<TranscodeType> requestListener;

    protected RequestBuilder(RequestManager requestManager, Class<TranscodeType> transcodeClass) {
        this.context = requestManager.context;
        this.transcodeClass = transcodeClass;
    }

    public RequestBuilder<TranscodeType> load(String string) {
        return load((Object) string);
    }

    public RequestBuilder<TranscodeType> load(Integer resourceId) {
        return load((Object) resourceId);
    }

    public RequestBuilder<TranscodeType> load(Object model) {
        this.model = model;
        return this;
    }

    public RequestBuilder<TranscodeType> listener(RequestListener<TranscodeType> requestListener) {
        this.requestListener = requestListener;
        return this;
    }

    /**
     * Loads into the view at its size (or the override size), in place of any load the view had.
     * The view is cleared meanwhile; a failure shows the error placeholder.
     */
    public Target<TranscodeType> into(ImageView view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        int width = overrideWidth > 0 ? overrideWidth
                : viewSize(view.getWidth(), params == null ? 0 : params.width, view.getPaddingLeft() + view.getPaddingRight());
        int height = overrideHeight > 0 ? overrideHeight
                : viewSize(view.getHeight(), params == null ? 0 : params.height, view.getPaddingTop() + view.getPaddingBottom());
        Load load = new Load(new ImageViewTarget<TranscodeType>(view), view, width, height);
        Bitmap cached = Engine.INSTANCE.cached(load.key);
        if (cached != null) {
            load.resource = transcode(cached);
            load.dataSource = DataSource.MEMORY_CACHE;
            load.deliver();
        } else {
            view.setImageDrawable(null);
            Engine.INSTANCE.execute(load);
        }
        return load.target;
    }

    /** Loads at the override size, or at the image's own size; a worker thread can get() the result. */
    public Future<TranscodeType> submit() {
        RequestFuture<TranscodeType> future = new RequestFuture<>();
        Engine.INSTANCE.execute(new Load(future, null, overrideWidth, overrideHeight));
        return future;
    }

    /** The view's size, or its layout size before layout; 0 when neither is known. */
    private static int viewSize(int viewSize, int layoutSize, int padding) {
        if (viewSize - padding > 0) {
            return viewSize - padding;
        }
        return Math.max(0, layoutSize - padding);
    }

    private TranscodeType transcode(Bitmap bitmap) {
        return transcodeClass.cast(transcodeClass == Bitmap.class ? bitmap : new BitmapDrawable(context.getResources(), bitmap));
    }

    /** One load, with the builder's options as they were when it began. */
    private final class Load implements Runnable {
        private final Object model = RequestBuilder.this.model;
        private final RequestListener<TranscodeType> listener = requestListener;
        private final int errorId = RequestBuilder.this.errorId;
        private final List<BitmapTransformation> transformations = RequestBuilder.this.transformations;
        private final Target<TranscodeType> target;
        private final ImageView view;
        private final int width;
        private final int height;
        private final String key;
        private TranscodeType resource;
        private DataSource dataSource = DataSource.LOCAL;
        private GlideException error;

        Load(Target<TranscodeType> target, ImageView view, int width, int height) {
            this.target = target;
            this.view = view;
            this.width = width;
            this.height = height;
            this.key = Engine.cacheKey(model, width, height, transformations);
            if (view != null) {
                Engine.INSTANCE.bind(view, this);
            }
        }

        @Override
        public void run() {
            DataSource[] source = {DataSource.LOCAL};
            try {
                resource = transcode(Engine.INSTANCE.load(context, model, width, height, transformations, key, source));
                dataSource = source[0];
            } catch (GlideException e) {
                error = e;
            }
            Runnable delivery = new Runnable() {
                @Override
                public void run() {
                    deliver();
                }
            };
            if (target instanceof RequestFuture) {
                // Holding the future's lock, the delivery is queued before get() can return, and
                // the future has the load's own result before the delivery reaches it.
                synchronized (target) {
                    Engine.runOnMain(delivery);
                    ((RequestFuture<TranscodeType>) target).complete(resource, error);
                }
            } else {
                Engine.runOnMain(delivery);
            }
        }

        /** Hands the result over on the main thread, unless the view has since been given another load. */
        void deliver() {
            if (view != null && !Engine.INSTANCE.isBound(view, this)) {
                return;
            }
            if (error == null) {
                if (listener == null || !listener.onResourceReady(resource, model, target, dataSource, true)) {
                    target.onResourceReady(resource);
                }
            } else if (listener == null || !listener.onLoadFailed(error, model, target, true)) {
                target.onLoadFailed(errorId != 0 ? context.getDrawable(errorId) : null);
            }
        }
    }

    /** Shows a load's result in an ImageView. */
    private static final class ImageViewTarget<R> implements Target<R> {
        private final ImageView view;

        ImageViewTarget(ImageView view) {
            this.view = view;
        }

        @Override
        public void onResourceReady(R resource) {
            if (resource instanceof Bitmap) {
                view.setImageBitmap((Bitmap) resource);
            } else {
                view.setImageDrawable((Drawable) resource);
            }
        }

        @Override
        public void onLoadFailed(Drawable errorDrawable) {
            view.setImageDrawable(errorDrawable);
        }
    }
}
