package com.obvotra.components.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.obvotra.components.R;
import com.obvotra.components.utils.AppUtils;

/**
 * Overlay that draws the dashed selection frame of a CustomDrawableView around the rectangle
 * given with setImageRect (in this view's coordinates).
 */
public class SelectionCloseView extends View {

    private final RectF imageRect = new RectF();
    private final Paint dashedPaint = new Paint();
    private boolean hasRect = false;

    public SelectionCloseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        dashedPaint.setColor(context.getResources().getColor(R.color.dashed_line_cdv_color));
        dashedPaint.setStyle(Paint.Style.STROKE);
        dashedPaint.setAntiAlias(true);
        dashedPaint.setStrokeWidth(AppUtils.dpToPx(context, 2));
        dashedPaint.setPathEffect(new DashPathEffect(new float[]{10, 20}, 0));
    }

    /**
     * Sets the rectangle to frame; a null rectangle hides the frame. The caller invalidates.
     */
    public void setImageRect(RectF rect) {
        if (rect != null) {
            imageRect.set(rect);
            hasRect = true;
        } else {
            hasRect = false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (hasRect) {
            canvas.drawRoundRect(imageRect, 10, 10, dashedPaint);
        }
    }
}
