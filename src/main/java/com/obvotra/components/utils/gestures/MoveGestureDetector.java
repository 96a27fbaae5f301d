package com.obvotra.components.utils.gestures;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Follows a drag: on each move event the listener is told how far the focus point (the mean of
 * the pointers that are down) moved since the previous event (getFocusDelta).
 */
public class MoveGestureDetector {

    /**
     * Told about a drag; override the calls needed.
     */
    public static class OnMoveGestureListener {

        /**
         * The focus moved by detector.getFocusDelta(). Returns whether the move was used.
         */
        public boolean onMove(MoveGestureDetector detector) {
            return false;
        }

        public boolean onMoveBegin(MoveGestureDetector detector) {
            return true;
        }

        public void onMoveEnd(MoveGestureDetector detector) {
        }
    }

    private final OnMoveGestureListener listener;
    private final PointF focusDelta = new PointF();
    private final PointF lastFocus = new PointF();
    private boolean inProgress = false;
    private int lastPointerCount = 0;

    public MoveGestureDetector(Context context, OnMoveGestureListener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                focus(event, lastFocus);
                lastPointerCount = event.getPointerCount();
                focusDelta.set(0, 0);
                inProgress = listener.onMoveBegin(this);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!inProgress) {
                    return false;
                }
                PointF current = new PointF();
                focus(event, current);
                if (event.getPointerCount() != lastPointerCount) {
                    // a finger came or went: restart from the new focus without a jump
                    focusDelta.set(0, 0);
                    lastPointerCount = event.getPointerCount();
                } else {
                    focusDelta.set(current.x - lastFocus.x, current.y - lastFocus.y);
                }
                lastFocus.set(current);
                return listener.onMove(this);
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                focus(event, lastFocus);
                lastPointerCount = event.getPointerCount();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (inProgress) {
                    listener.onMoveEnd(this);
                }
                inProgress = false;
                focusDelta.set(0, 0);
                return true;
            default:
                return false;
        }
    }

    /**
     * How far the focus moved on the last move event, in pixels.
     */
    public PointF getFocusDelta() {
        return focusDelta;
    }

    private static void focus(MotionEvent event, PointF out) {
        // a pointer going up no longer counts
        int skip = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float sumX = 0;
        float sumY = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i == skip) {
                continue;
            }
            sumX += event.getX(i);
            sumY += event.getY(i);
            count++;
        }
        if (count > 0) {
            out.set(sumX / count, sumY / count);
        }
    }
}
