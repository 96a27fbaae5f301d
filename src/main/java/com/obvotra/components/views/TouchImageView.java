package com.obvotra.components.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * ImageView whose image fits the view and can be zoomed with two fingers (up to setMaxZoom) and
 * moved with one while zoomed. setMovement(false) turns the gestures off; resetZoom goes back to
 * the fitted image and refresh fits it again after the image or the view changed.
 */
public class TouchImageView extends AppCompatImageView {

    private static final float MIN_ZOOM = 1f;

    private final Matrix fitMatrix = new Matrix();
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final PointF lastTouch = new PointF();

    private float maxZoom = 3f;
    private float zoom = MIN_ZOOM;
    private boolean movement = true;
    private boolean dragging = false;

    private ScaleGestureDetector scaleDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        setScaleType(ScaleType.MATRIX);
    }

    public void setMaxZoom(float max) {
        maxZoom = Math.max(MIN_ZOOM, max);
        if (zoom > maxZoom) {
            resetZoom();
        }
    }

    /**
     * Turns the zoom and move gestures on or off.
     */
    public void setMovement(boolean enabled) {
        movement = enabled;
    }

    /**
     * Back to the fitted image without zoom.
     */
    public void resetZoom() {
        zoom = MIN_ZOOM;
        zoomMatrix.reset();
        applyMatrix();
    }

    /**
     * Fits the current image to the view again, keeping the zoom.
     */
    public void refresh() {
        computeFit();
        applyMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // the constructor of ImageView sets the drawable before init ran
        if (scaleDetector != null) {
            refresh();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        refresh();
    }

    private void computeFit() {
        fitMatrix.reset();
        Drawable d = getDrawable();
        int vw = getWidth() - getPaddingLeft() - getPaddingRight();
        int vh = getHeight() - getPaddingTop() - getPaddingBottom();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || vw <= 0 || vh <= 0) {
            return;
        }
        float scale = Math.min((float) vw / d.getIntrinsicWidth(), (float) vh / d.getIntrinsicHeight());
        fitMatrix.setScale(scale, scale);
        fitMatrix.postTranslate((vw - scale * d.getIntrinsicWidth()) / 2f,
                (vh - scale * d.getIntrinsicHeight()) / 2f);
    }

    private void applyMatrix() {
        drawMatrix.set(fitMatrix);
        drawMatrix.postConcat(zoomMatrix);
        setImageMatrix(drawMatrix);
        invalidate();
    }

    /**
     * Keeps the zoomed image over the view: an image larger than the view can't be dragged away
     * from its edges, a smaller one stays centred.
     */
    private void limitTranslation() {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        fitMatrix.mapRect(rect);
        zoomMatrix.mapRect(rect);
        float vw = getWidth() - getPaddingLeft() - getPaddingRight();
        float vh = getHeight() - getPaddingTop() - getPaddingBottom();
        zoomMatrix.postTranslate(correction(rect.left, rect.right, vw), correction(rect.top, rect.bottom, vh));
    }

    private static float correction(float start, float end, float viewSize) {
        float size = end - start;
        if (size <= viewSize) {
            return (viewSize - size) / 2f - start;
        } else if (start > 0) {
            return -start;
        } else if (end < viewSize) {
            return viewSize - end;
        }
        return 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!movement) {
            return super.onTouchEvent(event);
        }
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouch.set(event.getX(), event.getY());
                dragging = true;
                getParent().requestDisallowInterceptTouchEvent(zoom > MIN_ZOOM);
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging && !scaleDetector.isInProgress() && zoom > MIN_ZOOM) {
                    zoomMatrix.postTranslate(event.getX() - lastTouch.x, event.getY() - lastTouch.y);
                    limitTranslation();
                    applyMatrix();
                }
                lastTouch.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // the finger that stays down continues the drag from where it is
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastTouch.set(event.getX(remaining), event.getY(remaining));
                break;
            case MotionEvent.ACTION_UP:
                if (zoom == MIN_ZOOM) {
                    performClick();
                }
                dragging = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return true;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float factor = detector.getScaleFactor();
            float newZoom = Math.max(MIN_ZOOM, Math.min(maxZoom, zoom * factor));
            factor = newZoom / zoom;
            zoom = newZoom;
            zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
            limitTranslation();
            applyMatrix();
            return true;
        }
    }
}
