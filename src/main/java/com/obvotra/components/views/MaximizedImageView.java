/*
 * An ImageView forced to MATRIX scale type that, in onMeasure, fits its drawable centred in the
 * measured size and records where the fitted image lands. The fit runs only when the measured size
 * changes to a non-zero value, and then only while saveScale is 1 or restart is set; it writes
 * matrix, the displayed width and height and, when saveScale is 1, the offset returned by
 * getImagePosition. An overlay view given through setOverlayBg is then resized to the displayed
 * image, centred and shown.
 */
package com.obvotra.components.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obvotra.components.utils.AppUtils;

/**
 * Image view that maximizes its content
 */
public class MaximizedImageView extends ImageView {
    Matrix matrix;

    int mode = 0;

    PointF lastTouch = new PointF();
    PointF startTouch = new PointF();

    float minScale = 1f;
    float maxScale = 5f;
    float saveScale = 1f;
    int lastWidth;
    int lastHeight;
    /**
     * Holds the nine values of the 3x3 matrix.
     */
    float[] matrixValues;
    int viewWidth;
    int viewHeight;

    private boolean restart = false;

    private FrameLayout.LayoutParams overlayLayoutParams = new FrameLayout.LayoutParams(0, 0);

    private float imageX;
    private float imageY;

    protected float imageDisplayWidth;
    protected float imageDisplayHeight;

    private View overlayBg;

    public MaximizedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        matrix = new Matrix();
        matrixValues = new float[9];

        // set image matrix to identity matrix.
        setImageMatrix(matrix);

        // set scale type of image as matrix.
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * Returns x, y, width and height of the fitted image, truncated to int; all zero before the
     * first fit.
     */
    public int[] getImagePosition() {
        int[] position = new int[4];
        position[0] = (int) imageX;
        position[1] = (int) imageY;
        position[2] = (int) this.imageDisplayWidth;
        position[3] = (int) this.imageDisplayHeight;
        return position;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Reset on each measure so the matrix set below is what places the drawable.
        this.setScaleType(ScaleType.MATRIX);
        AppUtils.logDebug("MaxIV", "ScaleType " + getScaleType());
        if (getScaleType() != ScaleType.MATRIX) {
            AppUtils.logDebug("MaxIV", "Not MATRIX ScaleType imageview");
            return;
        }

        // Uses the spec sizes, not the measured dimensions, whatever the spec mode.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        //Fit to screen.
        if ((lastWidth != viewWidth || lastHeight != viewHeight) && viewWidth != 0 && viewHeight != 0) {
            // The size is stored before the drawable checks, so a measure with no usable drawable
            // still records it and no fit runs again until the size changes.
            lastHeight = viewHeight;
            lastWidth = viewWidth;
            AppUtils.logDebug("MaxIV", "onmeasure savescale " + saveScale + " restart " + restart);
            if (saveScale == 1 || restart) {
                restart = false;
                Drawable drawable = this.getDrawable();

                AppUtils.logDebug("MaxIV", "onmeasure drawable conditions");

                if (drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0)
                    return;
                int bmWidth = drawable.getIntrinsicWidth();
                int bmHeight = drawable.getIntrinsicHeight();

                float scaleX = (float) viewWidth / (float) bmWidth;
                float scaleY = (float) viewHeight / (float) bmHeight;

                // Example: a 1000x800 view and a 500x500 drawable give scaleX 2, scaleY 1.6, scale
                // 1.6, an 800x800 image, redundantX 100 and redundantY 0, so the image is centred
                // horizontally.
                float scale = Math.min(scaleX, scaleY);
                matrix.setScale(scale, scale);

                float redundantYSpace = (float) viewHeight - (scale * (float) bmHeight);
                float redundantXSpace = (float) viewWidth - (scale * (float) bmWidth);

                redundantYSpace /= (float) 2;
                redundantXSpace /= (float) 2;

                this.matrix.postTranslate(redundantXSpace, redundantYSpace);

                // The offset is kept only when saveScale is 1, so a restart fit leaves the earlier
                // imageX and imageY.
                if (saveScale == 1) {
                    this.imageX = redundantXSpace;
                    this.imageY = redundantYSpace;
                }
                this.imageDisplayWidth = (float) viewWidth - 2 * redundantXSpace;
                this.imageDisplayHeight = (float) viewHeight - 2 * redundantYSpace;

                setImageMatrix(matrix);

                this.setAdjustViewBounds(true);

                AppUtils.logDebug("MaxIV", "onmeasure finish");

                // The overlay matches the displayed image size and is centred, so it covers
                // exactly the fitted image.
                if (overlayBg != null) {
                    AppUtils.logDebug("MaxIV", "onmeasure enter to bg config");
                    this.overlayLayoutParams.gravity = Gravity.CENTER;
                    this.overlayLayoutParams.width = (int) this.imageDisplayWidth;
                    this.overlayLayoutParams.height = (int) this.imageDisplayHeight;
                    overlayBg.setLayoutParams(overlayLayoutParams);

                    overlayBg.setVisibility(VISIBLE);
                    overlayBg.postInvalidate();
                }

            }
        }

    }


    /**
     * The view is only resized at the next fit in onMeasure, not here.
     */
    public void setOverlayBg(View v) {
        this.overlayBg = v;
        AppUtils.logDebug("MaxIV", "overlay black bg: " + this.overlayBg);
    }

}
