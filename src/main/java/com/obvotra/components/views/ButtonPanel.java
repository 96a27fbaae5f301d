package com.obvotra.components.views;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obvotra.components.R;

/**
 * The movable panel inside a CustomPanelLayout: a handle row (R.id.toggle_frame holding the move
 * button R.id.move_button) above a grid of button slots, rows x rowSize. The layout drags it with
 * setX/setY between startMove and endMove; finishMove keeps it inside the layout.
 */
public class ButtonPanel extends LinearLayout {

    /** Alpha of the panel while it is being dragged. */
    private static final float MOVING_ALPHA = 0.7f;

    public ButtonPanel(Context context, int rows, int rowSize) {
        super(context);
        setOrientation(VERTICAL);
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        int slot = Math.round(48 * getResources().getDisplayMetrics().density);

        FrameLayout toggleFrame = new FrameLayout(context);
        toggleFrame.setId(R.id.toggle_frame);
        ImageView moveButton = new ImageView(context);
        moveButton.setId(R.id.move_button);
        moveButton.setImageResource(android.R.drawable.ic_menu_more);
        toggleFrame.addView(moveButton, new FrameLayout.LayoutParams(slot, slot));
        addView(toggleFrame, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        for (int r = 0; r < rows; r++) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(HORIZONTAL);
            for (int c = 0; c < rowSize; c++) {
                row.addView(new FrameLayout(context), new LayoutParams(slot, slot));
            }
            addView(row, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * True when the event's screen position lies inside the view; false for a null view.
     */
    public boolean isInsideView(MotionEvent event, View view) {
        if (view == null) {
            return false;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        Rect bounds = new Rect(location[0], location[1],
                location[0] + view.getWidth(), location[1] + view.getHeight());
        return bounds.contains((int) event.getRawX(), (int) event.getRawY());
    }

    public void startMove() {
        setAlpha(MOVING_ALPHA);
        bringToFront();
    }

    public void endMove() {
        setAlpha(1f);
    }

    /**
     * Pulls the panel back inside its parent if the drag left part of it outside.
     */
    public void finishMove() {
        View parent = (View) getParent();
        if (parent != null) {
            float maxX = Math.max(0, parent.getWidth() - getWidth());
            float maxY = Math.max(0, parent.getHeight() - getHeight());
            setX(Math.max(0, Math.min(getX(), maxX)));
            setY(Math.max(0, Math.min(getY(), maxY)));
        }
        invalidate();
    }
}
