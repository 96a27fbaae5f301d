/*
 * Lets the user pick a color on a custom-drawn wheel and hands it to a listener. onCreate measures
 * the screen, sizes a ColorWheel from the width and installs it. The wheel draws a hue ring, a
 * saturation/value square for the current hue and an OK bar filled with the current color. Ring
 * touches set the hue and square touches set saturation and value. A press and release on the bar
 * reports the color, which the dialog passes on before dismissing itself.
 */
package com.obvotra.components.dialogs;

import static java.lang.Math.PI;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.obvotra.components.R;
import com.obvotra.components.utils.AppUtils;

public class ColorPickerDialog extends Dialog {
    private OnColorSelectedListener listener;
    private int color;
    /**
     * These are static, so all dialog instances share the values measured by the latest onCreate.
     */
    private static int screenWidth;
    private static int screenHeight;

    public ColorPickerDialog(Context context, OnColorSelectedListener listener, int color) {
        super(context);
        this.listener = listener;
        this.color = color;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Wraps the caller's listener so that a selection both reports the color and closes the
        // dialog.
        OnColorSelectedListener onColorSelected = new OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                listener.onColorSelected(color);
                dismiss();
            }
        };

        Display disp = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        screenWidth = AppUtils.getDisplayWidth(disp);
        screenHeight = AppUtils.getDisplayHeight(disp);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;

        String okString = getContext().getString(R.string.ok2);
        // The wheel is 2 * size wide, so it takes about half the screen width; for example, a
        // width of 1080 gives size 260. Screens 320 pixels wide or narrower use a third instead,
        // so 320 gives 96.
        int size = screenWidth / 4 - 10;
        if (screenWidth <= 320)
            size = screenWidth / 3 - 10;

        setContentView(new ColorWheel(getContext(), onColorSelected, color, size, okString), params);
        setTitle(R.string.pick_color);
    }

    /**
     * All drawing and hit tests use coordinates relative to the wheel centre, which sits at (size,
     * size). The ring has outer radius size. The square spans left to right on both axes. The OK
     * bar spans left to right across, and top to bottom below the ring.
     */
    private static class ColorWheel extends View {

        private OnColorSelectedListener listener;
        private int currentColor;
        private Shader wheelShader;
        private Shader barShader;
        /**
         * Red sits at both ends so the sweep closes without a seam. colorAt splits the circle into
         * six equal segments between these seven stops.
         */
        private final int hueColors[] = {0xFFFF0000, 0xFFFF00FF,
                0xFF0000FF, 0xFF00FFFF, 0xFF00FF00,
                0xFFFFFF00, 0xFFFF0000};
        private int barColors[];
        private boolean inSquare, inRing, barHighlighted, pressedOnBar;
        private float cursorX, cursorY;
        private Paint wheelPaint, barPaint, strokePaint, fillPaint;
        private float hue = 0;

        /**
         * Defaults for a size of 200; the constructor recomputes every one of them from newSize.
         */
        int size = 200;
        int wheelSize = size;
        int ringWidth = size / 10;
        float left = -size / 2;
        float right = size / 2;
        float top = (float) (size * 1.2);
        float bottom = (float) (size * 1.5);

        String label;
        Paint textPaint = new Paint();
        private RectF wheelRect = new RectF();
        private RectF barRect = new RectF();
        private RectF highlightRect = new RectF();


        ColorWheel(Context context, OnColorSelectedListener listener, int color, int newSize, String ok) {
            super(context);

            label = ok;
            this.listener = listener;
            currentColor = color;

            // The hue must match the starting color before any touch, so that the square is first
            // drawn for that color's hue.
            hue = hueOf(currentColor);

            size = newSize;
            wheelSize = size;
            ringWidth = size / 10;
            // left and right are -size/2 and size/2, which centres the square and bar
            // horizontally. top and bottom put the bar between 1.2 and 1.5 times size below the
            // centre, outside the ring.
            left = -size / 2;
            right = size / 2;
            top = (float) (size * 1.2);
            bottom = (float) (size * 1.5);

            barColors = new int[]{0xFF000000, 0xFF888888, 0xFFFFFFFF};

            wheelShader = new SweepGradient(0, 0, hueColors, null);
            barShader = new LinearGradient(left, 0, right, 0, barColors, null, Shader.TileMode.CLAMP);

            wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            wheelPaint.setStyle(Paint.Style.STROKE);
            wheelPaint.setShader(wheelShader);
            wheelPaint.setStrokeWidth(ringWidth);

            barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            barPaint.setStyle(Paint.Style.FILL);
            barPaint.setShader(barShader);
            barPaint.setStrokeWidth(7f);

            fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(currentColor);
            fillPaint.setStrokeWidth(5f);

            strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setColor(Color.BLACK);
            strokePaint.setStrokeWidth(2f);

        }

        /**
         * Paints the square as about 125 horizontal strips, stepping value by 0.008 from 0 at the
         * top. Each strip is a gradient over saturations 0, 0.25, 0.5 and 0.75 of the current hue.
         * The strips run from y = -size/2 to size/2, which matches the touch mapping in
         * onTouchEvent.
         */
        private void drawSquare(Canvas canvas) {
            float levels = 4f; // color levels on horizontal axis
            float height = 1f; // color levels on vertical axis
            float heightInc = 0.008f;  // color gradations on vertical axis

            for (float i = 0f; i < height; i += heightInc) {
                // barColors and barShader are reused as scratch for each strip, so after drawing
                // they hold the last strip's gradient.
                barColors = new int[Math.round(levels)];
                float currLvl = 0f;
                for (int j = 0; j < Math.round(levels); j++) {
                    barColors[j] = toColor(hue, currLvl, i);
                    currLvl += 1f / levels;
                }
                barShader = new LinearGradient(left, 0, right, 0, barColors, null, Shader.TileMode.CLAMP);
                barPaint.setShader(barShader);
                canvas.drawRect(left, left + size * i, right, left + size * i, barPaint);
                canvas.drawLine(left, left + size * i, right, left + size * i, barPaint);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Radius of the ring's centre line: size, minus half the stroke width, minus a 6dp
            // margin.
            float r = size - wheelPaint.getStrokeWidth() * 0.5f - AppUtils.dpToPx(getContext(), 6);
            // Moves the origin to the wheel centre, so every shape and shader below is placed
            // relative to it.
            canvas.translate(size, size);
            wheelRect.set(-r, -r, r, r);
            canvas.drawOval(wheelRect, wheelPaint);

            /* -------- Square Inside ---------- */
            drawSquare(canvas);

            barRect.set(left, top, right, bottom);
            canvas.drawRoundRect(barRect, 5, 5, fillPaint);

            if (inSquare) {
                canvas.drawCircle(cursorX, cursorY, AppUtils.dpToPx(getContext(), 7), fillPaint);
                canvas.drawCircle(cursorX, cursorY, AppUtils.dpToPx(getContext(), 7), strokePaint);
            }

            if (inRing) {
                // Moves the cursor onto the ring's centre line at the same angle and stores it
                // back in cursorX and cursorY.
                float cursorHue = (float) atan2(cursorY, cursorX);
                cursorX = (float) (r * cos(cursorHue));
                cursorY = (float) (r * sin(cursorHue));
                canvas.drawCircle(cursorX, cursorY, wheelPaint.getStrokeWidth(), fillPaint);
                canvas.drawCircle(cursorX, cursorY, wheelPaint.getStrokeWidth(), strokePaint);
            }

            textPaint.setColor(Color.WHITE);
            textPaint.setShadowLayer(4f, 0, 0, Color.BLACK);
            textPaint.setTextSize(right / 3);
            textPaint.setAntiAlias(true);
            // Moves the label left by half the text size, roughly centring a short label on the
            // vertical axis at 1.4 times size, inside the bar.
            canvas.drawText(label, 0 - (textPaint.getTextSize() / 2), (float) (size * 1.4) + 2, textPaint);

            // While a press that began on the bar is held, an outline is drawn around the bar. It
            // is opaque while the finger is over the bar and half transparent once it slides off,
            // meaning a release there selects nothing.
            if (pressedOnBar) {
                // setAlpha changes fillPaint's color, so the full color is saved here and restored
                // afterwards for the bar fill and the later selection.
                int c = fillPaint.getColor();
                fillPaint.setStyle(Paint.Style.STROKE);
                if (barHighlighted) {
                    fillPaint.setAlpha(255);
                } else {
                    fillPaint.setAlpha(128);
                }
                float padding = 4f;
                highlightRect.set(left - padding, top - padding, right + padding, bottom + padding);
                canvas.drawRoundRect(highlightRect, 3, 3, fillPaint);
                fillPaint.setStyle(Paint.Style.FILL);
                fillPaint.setColor(c);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec,
                                 int heightMeasureSpec) {
            // Ignores the parent's constraints. For example, size 260 gives 520 by 728, leaving
            // room below the ring for the bar.
            setMeasuredDimension(size * 2, (int) (wheelSize * 2.8));
        }

        private float hueOf(int color) {
            float[] hsv = new float[3];
            Color.colorToHSV(color, hsv);
            return hsv[0];
        }

        /**
         * Blends one channel linearly and rounds it; from 255 to 0 at t = 0.5 this gives
         * round(-127.5) + 255 = 128.
         */
        private int interpolate(int col1, int col2, float t) {
            return Math.round((col2 - col1) * t) + col1;
        }

        /**
         * Maps a ratio in [0, 1] onto evenly spaced stops. With the seven hue stops, ratio 0.25
         * gives p = 1.5, so i = 1, and the result lies halfway between magenta and blue: argb(255,
         * 128, 0, 255).
         */
        private int colorAt(int[] colors, float ratio) {
            if (ratio <= 0.0f) {
                return colors[0];
            }
            if (ratio >= 1.0f) {
                return colors[colors.length - 1];
            }
            float p = ratio * (colors.length - 1);
            int i = (int) p;
            p -= i;
            // now p is just the fractional part [0...1) and i is the index
            int c0 = colors[i];
            int c1 = colors[i + 1];
            int a = interpolate(Color.alpha(c0), Color.alpha(c1), p);
            int r = interpolate(Color.red(c0), Color.red(c1), p);
            int g = interpolate(Color.green(c0), Color.green(c1), p);
            int b = interpolate(Color.blue(c0), Color.blue(c1), p);
            return Color.argb(a, r, g, b);
        }

        /**
         * Clamps hue to 0..359 and saturation and value to 0..1 before the HSV conversion, so
         * touches just outside the square still give valid colors.
         */
        private int toColor(float x, float y, float z) {
            float[] hsv = new float[3];
            if (x >= 360) {
                x = 359;
            } else if (x < 0) {
                x = 0;
            }

            if (y > 1) {
                y = 1;
            } else if (y < 0) {
                y = 0;
            }

            if (z > 1) {
                z = 1;
            } else if (z < 0) {
                z = 0;
            }

            hsv[0] = x;
            hsv[1] = y;
            hsv[2] = z;
            return Color.HSVToColor(hsv);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            boolean inBar = false;

            // Converts the touch to centre-relative coordinates, as used by onDraw; wheelSize
            // equals size.
            cursorX = event.getX() - size;
            cursorY = event.getY() - wheelSize;

            float d = (float) sqrt(cursorX * cursorX + cursorY * cursorY);
            inRing = false;
            inSquare = false;

            // Regions are tested by distance from the centre. The outer tenth of the radius is the
            // ring. The square is only checked inside that, and the bar only outside the circle,
            // so a touch falls in at most one region.
            if (d <= size) {
                if (d > size - ringWidth) { // inRing
                    inRing = true;
                } else {
                    if ((cursorX >= left && cursorX < right) && (cursorY >= left && cursorY < right)) { // inSquare
                        inSquare = true;
                    }
                }
            } else {
                if ((cursorX >= left && cursorX < right) && (cursorY >= top && cursorY < bottom)) { // inBar
                    inBar = true;
                }
            }

            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    // Where the press starts decides the whole gesture: a bar press only toggles
                    // the highlight, and any other press edits the color at once.
                    pressedOnBar = inBar;
                    if (inBar) {
                        barHighlighted = true;
                        invalidate();
                        break;
                    }
                    // fall through: a press outside the bar picks a color right away
                case MotionEvent.ACTION_MOVE:

                    if (pressedOnBar) {
                        if (barHighlighted != inBar) {
                            barHighlighted = inBar;
                            invalidate();
                        }
                    } else if (inRing) {
                        // With y pointing down, atan2 grows clockwise, the same direction as the
                        // sweep gradient. Dividing by 2π and wrapping negative values gives a
                        // ratio in [0, 1); a touch straight below the centre gives 0.25.
                        float radians = (float) atan2(cursorY, cursorX);
                        hue = radians / (2 * (float) PI);
                        if (hue < 0) {
                            hue += 1f;
                        }
                        currentColor = colorAt(hueColors, hue);
                        fillPaint.setColor(currentColor);
                        // Turns the interpolated color back into a hue in degrees, so the square
                        // uses the hue the ring shows.
                        hue = hueOf(currentColor);
                        barShader = new LinearGradient(left, 0, right, 0, barColors, null, Shader.TileMode.CLAMP);
                        barPaint.setShader(barShader);
                        invalidate();

                    } else if (inSquare) {
                        // Maps the square's span of -size/2 to size/2 onto 0 to 1. x gives
                        // saturation and y gives value, so colors get brighter from black at the
                        // top edge.
                        float saturation = (cursorX - left) / (size);
                        float value = (cursorY - left) / (wheelSize);

                        currentColor = toColor(hue, saturation, value);
                        fillPaint.setColor(currentColor);
                        invalidate();

                    }
                    break;
                case MotionEvent.ACTION_UP:

                    // A color is selected only when the press both starts and ends on the bar;
                    // lifting anywhere else just clears the highlight.
                    if (pressedOnBar) {
                        if (inBar) {
                            listener.onColorSelected(fillPaint.getColor());
                        }
                        pressedOnBar = false;
                        invalidate();
                    }

                    break;
            }

            // Consuming every event keeps the move and up events of the gesture coming to this
            // view.
            return true;
        }
    }

    public interface OnColorSelectedListener {
        public void onColorSelected(int color);
    }
}
