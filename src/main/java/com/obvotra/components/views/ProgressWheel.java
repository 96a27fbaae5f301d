package com.obvotra.components.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round progress indicator used on the style cards and option items. It either spins without a
 * value (spin) or shows an arc for a value between 0 and 1 (setProgress). With linear progress the
 * arc jumps straight to the value; otherwise it moves towards it a little on every frame.
 */
public class ProgressWheel extends View {

    /** Degrees the spinning arc turns per second. */
    private static final float SPIN_SPEED = 230f;
    /** Length in degrees of the spinning arc. */
    private static final float SPIN_ARC = 60f;

    private final Paint barPaint = new Paint();
    private final Paint rimPaint = new Paint();
    private final RectF circleBounds = new RectF();

    private boolean spinning = false;
    private boolean linearProgress = false;
    private float progress = 0f;
    private float targetProgress = 0f;
    private long lastFrameTime = 0;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        float width = 3 * getResources().getDisplayMetrics().density;

        barPaint.setColor(Color.WHITE);
        barPaint.setAntiAlias(true);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(width);

        rimPaint.setColor(0x44FFFFFF);
        rimPaint.setAntiAlias(true);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(width);
    }

    /**
     * Turns the wheel indefinitely until a value is set.
     */
    public void spin() {
        spinning = true;
        lastFrameTime = SystemClock.uptimeMillis();
        invalidate();
    }

    /**
     * True makes setProgress show the value at once instead of moving towards it.
     */
    public void setLinearProgress(boolean isLinear) {
        linearProgress = isLinear;
        if (!spinning) {
            invalidate();
        }
    }

    /**
     * Shows the value (0 to 1, clamped) and stops spinning.
     */
    public void setProgress(float value) {
        value = Math.max(0f, Math.min(1f, value));
        if (spinning) {
            progress = 0f;
            spinning = false;
        }
        targetProgress = value;
        if (linearProgress) {
            progress = value;
        }
        lastFrameTime = SystemClock.uptimeMillis();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float half = barPaint.getStrokeWidth() / 2f;
        int size = Math.min(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (w - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (h - getPaddingTop() - getPaddingBottom() - size) / 2f;
        circleBounds.set(left + half, top + half, left + size - half, top + size - half);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawArc(circleBounds, 360, 360, false, rimPaint);

        long now = SystemClock.uptimeMillis();
        float elapsed = (now - lastFrameTime) / 1000f;
        lastFrameTime = now;

        boolean more = false;
        if (spinning) {
            // progress holds the arc's start angle while spinning
            progress = (progress + SPIN_SPEED * elapsed) % 360f;
            canvas.drawArc(circleBounds, progress - 90, SPIN_ARC, false, barPaint);
            more = true;
        } else {
            if (progress != targetProgress) {
                float step = elapsed * SPIN_SPEED / 360f;
                if (progress < targetProgress) {
                    progress = Math.min(targetProgress, progress + step);
                } else {
                    progress = Math.max(targetProgress, progress - step);
                }
                more = progress != targetProgress;
            }
            canvas.drawArc(circleBounds, -90, progress * 360f, false, barPaint);
        }

        if (more && getVisibility() == VISIBLE) {
            invalidate();
        }
    }
}
