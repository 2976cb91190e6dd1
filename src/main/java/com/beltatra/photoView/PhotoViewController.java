/*
 * Drives an ImageView's image matrix from touch gestures. The shown matrix is baseMatrix (the
 * picture fitted and centred in the view) followed by zoomMatrix (the user's zoom and pan), and
 * the two are combined only in apply. Pinching and double tapping scale zoomMatrix about the touch
 * point, and dragging translates it; apply then shifts it so the picture is centred on any axis
 * where it is smaller than the view, and leaves no gap at the edges where it is larger. update
 * resets the zoom and refits the picture; it runs when the view's drawable differs from the one
 * last fitted (checked before each draw) and when the view's size changes.
 */
package com.beltatra.photoView;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

/**
 * Makes an ImageView zoomable: the picture starts fitted to the view, pinching scales it between
 * 1x and 4x, a double tap toggles 1x and 2x, dragging pans a zoomed picture, and a single tap is
 * handed to the OnTapListener.
 */
public class PhotoViewController implements View.OnTouchListener, View.OnLayoutChangeListener,
        ViewTreeObserver.OnPreDrawListener {
    /**
     * Upper bound for pinch zoom, relative to the fitted size; the lower bound is 1x, the fitted
     * size itself.
     */
    private static final float MAX_SCALE = 4.0f;
    private static final float DOUBLE_TAP_SCALE = 2.0f;

    public interface OnTapListener {
        void onTap();
    }

    private final ImageView imageView;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    /**
     * Maps the drawable's intrinsic bounds into the view, centred and with its aspect ratio kept;
     * identity when there is nothing to fit.
     */
    private final Matrix baseMatrix = new Matrix();
    /**
     * Applied after baseMatrix, in view pixels; its x scale is the zoom level and its translation
     * is the pan.
     */
    private final Matrix zoomMatrix = new Matrix();
    private OnTapListener tapListener;
    /**
     * The drawable that update last fitted; onPreDraw compares the view's drawable against it by
     * identity.
     */
    private Drawable fittedDrawable;

    public PhotoViewController(ImageView imageView) {
        this.imageView = imageView;
        // Without the MATRIX scale type the view would ignore setImageMatrix.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setOnTouchListener(this);
        imageView.addOnLayoutChangeListener(this);
        imageView.getViewTreeObserver().addOnPreDrawListener(this);
        imageView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                ViewTreeObserver observer = v.getViewTreeObserver();
                // Removing first keeps the listener from being registered twice on the observer
                // that the view has once it is attached.
                observer.removeOnPreDrawListener(PhotoViewController.this);
                observer.addOnPreDrawListener(PhotoViewController.this);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                v.getViewTreeObserver().removeOnPreDrawListener(PhotoViewController.this);
            }
        });
        gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (tapListener != null) {
                    tapListener.onTap();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // The 1.01 threshold treats a scale that has drifted slightly above 1 as unzoomed.
                // At 2x the target is 1 and the factor is 0.5; at 1x the target is 2 and the
                // factor is 2.
                float target = getScale() > 1.01f ? 1.0f : DOUBLE_TAP_SCALE;
                float factor = target / getScale();
                zoomMatrix.postScale(factor, factor, e.getX(), e.getY());
                apply();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Dragging only pans a zoomed picture. The distances are the old position minus
                // the new one, so they are negated to follow the finger.
                if (getScale() > 1.01f) {
                    zoomMatrix.postTranslate(-distanceX, -distanceY);
                    apply();
                }
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                float factor = detector.getScaleFactor();
                // Clamped to 1..4. For example, at 3.5x a pinch factor of 1.3 would give 4.55;
                // this is clamped to 4, so the applied factor is 4 / 3.5 ≈ 1.143.
                float target = Math.max(1.0f, Math.min(MAX_SCALE, scale * factor));
                factor = target / scale;
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                apply();
                return true;
            }
        });
    }

    public void setOnTapListener(OnTapListener listener) {
        tapListener = listener;
    }

    /** Call after a new picture is set, so it is fitted again at 1x. */
    public void update() {
        // Recorded before fitting, so the next onPreDraw sees the same drawable and does not refit
        // it.
        fittedDrawable = imageView.getDrawable();
        zoomMatrix.reset();
        fitBase();
        apply();
    }

    private float getScale() {
        float[] values = new float[9];
        zoomMatrix.getValues(values);
        // The zoom is read from the x scale alone; every postScale here is uniform, so the y scale
        // matches, and translation does not affect this value.
        return values[Matrix.MSCALE_X];
    }

    private void fitBase() {
        baseMatrix.reset();
        Drawable drawable = imageView.getDrawable();
        int viewWidth = imageView.getWidth();
        int viewHeight = imageView.getHeight();
        // A missing drawable, an unmeasured view, or a drawable without an intrinsic size leaves
        // baseMatrix as identity.
        if (drawable == null || viewWidth == 0 || viewHeight == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        RectF src = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        RectF dst = new RectF(0, 0, viewWidth, viewHeight);
        // CENTER scales by the smaller ratio and centres the result. For example, 1000x500 in a
        // 500x500 view gives scale 0.5, a 500x250 picture placed at top 125.
        baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
    }

    /** Keeps a zoomed picture covering the view where it can, then shows it. */
    private void apply() {
        Matrix matrix = new Matrix(baseMatrix);
        // Base first, then zoom, so zoom focus points and pan distances are in view pixels.
        matrix.postConcat(zoomMatrix);
        Drawable drawable = imageView.getDrawable();
        if (drawable != null) {
            RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            matrix.mapRect(rect);
            float dx = 0;
            float dy = 0;
            int width = imageView.getWidth();
            int height = imageView.getHeight();
            // When the picture is narrower than the view it is centred: width 400 at left 30 in a
            // 500 view gives dx = 50 - 30 = 20. When it is wider, an edge gap is closed instead:
            // left 40 gives dx = -40.
            if (rect.width() <= width) {
                dx = (width - rect.width()) / 2 - rect.left;
            } else if (rect.left > 0) {
                dx = -rect.left;
            } else if (rect.right < width) {
                dx = width - rect.right;
            }
            if (rect.height() <= height) {
                dy = (height - rect.height()) / 2 - rect.top;
            } else if (rect.top > 0) {
                dy = -rect.top;
            } else if (rect.bottom < height) {
                dy = height - rect.bottom;
            }
            // The correction also goes into zoomMatrix, so the next gesture starts from the
            // clamped position rather than from a drifting one.
            zoomMatrix.postTranslate(dx, dy);
            matrix.postTranslate(dx, dy);
        }
        imageView.setImageMatrix(matrix);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Both detectors see every event; the scale detector goes first, so the scale used by the
        // gesture callbacks is already updated during a pinch.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // A zoomed picture keeps the drag from the pager.
        if (v.getParent() != null) {
            // Two fingers down also keep the pager out, so a pinch starting at 1x is not taken as
            // a page swipe.
            v.getParent().requestDisallowInterceptTouchEvent(getScale() > 1.01f || event.getPointerCount() > 1);
        }
        // Returning true keeps the rest of the gesture coming to this listener.
        return true;
    }

    /** A picture set since the last fit (the loaders set it straight on the view) is fitted. */
    @Override
    public boolean onPreDraw() {
        if (imageView.getDrawable() != fittedDrawable) {
            update();
        }
        // Returning true lets the draw proceed, now with the new picture already fitted and its
        // zoom reset.
        return true;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only a change in size refits; a move that keeps the size keeps the current zoom and pan.
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            update();
        }
    }
}
