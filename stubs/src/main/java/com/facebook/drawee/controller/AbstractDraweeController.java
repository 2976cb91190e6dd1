// Stand-in for Fresco's com.facebook.drawee.controller.AbstractDraweeController (see Fresco.java).
// Once attached to a view it fetches its image off the main thread (http, https, file or content
// Uri), decodes it, shows it in the view and tells its listener on the main thread.
package com.facebook.drawee.controller;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.facebook.imagepipeline.image.ImageInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

public class AbstractDraweeController {
    private static final AtomicInteger idCounter = new AtomicInteger();

    private final String id = "controller-" + idCounter.incrementAndGet();
    private final Uri uri;
    private final BaseControllerListener<? super ImageInfo> listener;
    private ImageView attachedView;

    protected AbstractDraweeController(Uri uri, BaseControllerListener<? super ImageInfo> listener) {
        this.uri = uri;
        this.listener = listener;
    }

    /**
     * Called by the view that shows this controller's image; starts the fetch once.
     */
    public void onAttach(final ImageView view) {
        if (attachedView != null) {
            return;
        }
        attachedView = view;
        final ContentResolver resolver = view.getContext().getContentResolver();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // Each attach fetches on a new thread with no memory or disk cache, unlike Fresco's shared
        // pipeline.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                Throwable failure = null;
                try {
                    bitmap = fetch(resolver);
                    if (bitmap == null) {
                        failure = new IOException("can't decode " + uri);
                    }
                } catch (Throwable t) {
                    failure = t;
                }
                final Bitmap result = bitmap;
                final Throwable error = failure;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only onFailure or onFinalImageSet is called; Fresco also calls onSubmit
                        // before it fetches.
                        if (result == null) {
                            if (listener != null) {
                                listener.onFailure(id, error);
                            }
                            return;
                        }
                        view.setImageBitmap(result);
                        if (listener != null) {
                            listener.onFinalImageSet(id, new ImageInfo() {
                                @Override
                                public int getWidth() {
                                    return result.getWidth();
                                }

                                @Override
                                public int getHeight() {
                                    return result.getHeight();
                                }
                            }, null);
                        }
                    }
                });
            }
        }, "drawee-fetch").start();
    }

    private Bitmap fetch(ContentResolver resolver) throws IOException {
        if (uri == null) {
            throw new IOException("no uri");
        }
        String scheme = uri.getScheme();
        InputStream in;
        if (ContentResolver.SCHEME_CONTENT.equals(scheme) || ContentResolver.SCHEME_ANDROID_RESOURCE.equals(scheme)) {
            in = resolver.openInputStream(uri);
        } else {
            in = new URL(uri.toString()).openStream();
        }
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }
}
