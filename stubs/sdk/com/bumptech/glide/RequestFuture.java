/* Stand-in for Glide (com.bumptech.glide, not served here): loads, decodes, transforms and shows images. */
package com.bumptech.glide;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The result of a submitted load. It is completed on the loading thread, so a worker thread can
 * wait for it while the main thread is busy; the first completion counts.
 */
final class RequestFuture<R> implements Future<R>, Target<R> {
    private final CountDownLatch done = new CountDownLatch(1);
    private R resource;
    private GlideException error;
    private boolean cancelled;

    synchronized void complete(R resource, GlideException error) {
        if (done.getCount() > 0) {
            this.resource = resource;
            this.error = error;
            done.countDown();
        }
    }

    @Override
    public void onResourceReady(R resource) {
        complete(resource, null);
    }

    @Override
    public void onLoadFailed(Drawable errorDrawable) {
        complete(null, new GlideException("Load failed", null));
    }

    @Override
    public synchronized boolean cancel(boolean mayInterruptIfRunning) {
        if (done.getCount() == 0) {
            return false;
        }
        cancelled = true;
        done.countDown();
        return true;
    }

    @Override
    public synchronized boolean isCancelled() {
        return cancelled;
    }

    @Override
    public boolean isDone() {
        return done.getCount() == 0;
    }

    @Override
    public R get() throws InterruptedException, ExecutionException {
        done.await();
        return result();
    }

    @Override
    public R get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        if (!done.await(timeout, unit)) {
            throw new TimeoutException();
        }
        return result();
    }

    private synchronized R result() throws ExecutionException {
        if (cancelled) {
            throw new CancellationException();
        }
        if (error != null) {
            throw new ExecutionException(error);
        }
        return resource;
    }
}
