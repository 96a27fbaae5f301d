/*
 * Touch listeners for RecyclerView rows: ItemClickListener turns a completed single tap on a row
 * into a call with that row's view and its adapter position.
 */
package com.obvotra.components.community;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listeners for RecyclerView rows.
 */
public class RecyclerListeners {

    /**
     * Only the nested types are used, so no instance is made.
     */
    private RecyclerListeners() {
    }

    /**
     * Reports a tap on a row of the RecyclerView it is added to.
     */
    public static class ItemClickListener implements RecyclerView.OnItemTouchListener {

        public interface OnItemClickListener {
            void onItemClick(View view, int position);
        }

        private final OnItemClickListener listener;
        private final GestureDetector gestureDetector;

        public ItemClickListener(Context context, OnItemClickListener listener) {
            this.listener = listener;
            // The detector reports true only for a single tap that lifts; drags and other gestures
            // give false and pass through.
            this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
            View child = recyclerView.findChildViewUnder(event.getX(), event.getY());
            // Claiming only the tap's up event leaves scrolling and the rows' own touch handling
            // to the list.
            if (child != null && listener != null && gestureDetector.onTouchEvent(event)) {
                // getChildAdapterPosition can give NO_POSITION (-1) for a row that is being
                // removed; the value is passed on as it is.
                listener.onItemClick(child, recyclerView.getChildAdapterPosition(child));
                // Returning true takes the rest of this gesture, which then goes to onTouchEvent
                // and is left unhandled there.
                return true;
            }
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }
}
