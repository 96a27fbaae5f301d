/*
 * A full-size FrameLayout that hosts one ButtonPanel, sized by XML row count and row size
 * (defaults 3 and 5), and lets the user drag that panel. Every touch goes to a MoveGestureDetector
 * first; a down on the visible move button starts moving at once, while a down on the toggle frame
 * starts it only after a one-second hold through longPressRunnable. The pressed and moving flags,
 * shared by onTouch, the runnable and MoveListener, decide whether focus deltas shift the panel,
 * and an up or cancel ends the move.
 */
package com.obvotra.components.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obvotra.components.R;
import com.obvotra.components.utils.AppUtils;
import com.obvotra.components.utils.gestures.MoveGestureDetector;

/**
 * General panel for buttons that can be moved by dragging
 */
public class CustomPanelLayout extends FrameLayout implements View.OnTouchListener{
	private MoveGestureDetector moveDetector;
	private Handler handler;
	public ButtonPanel panel;
	protected boolean moving = false;
	private boolean pressed = false;

	public CustomPanelLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Styled attributes are read once and the TypedArray is recycled before the panel is
		// built.
		TypedArray attr = context.obtainStyledAttributes(attrs, R.styleable.CustomPanelButtonLayout, 0, 0);
		int numberOfRows = attr.getInt(R.styleable.CustomPanelButtonLayout_rowNumber,3);
		int sizeOfRows = attr.getInt(R.styleable.CustomPanelButtonLayout_rowSize,5);
		attr.recycle();

		initPanel(context, numberOfRows, sizeOfRows);
	}

	private void initPanel(Context context, int numberOfRows, int sizeOfRows) {
		this.setOnTouchListener(this);
		// The override below drops any params that are not MATCH_PARENT both ways, so this call is
		// what sizes the layout.
		this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		handler = new Handler();
		moveDetector = new MoveGestureDetector(context.getApplicationContext(), new MoveListener());
		panel = new ButtonPanel(context, numberOfRows, sizeOfRows);
		addView(panel);
	}

	// only full size layout params are accepted
	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		// Any other params are silently ignored, keeping the layout full size so the panel can be
		// dragged anywhere inside it.
		if((params.width == ViewGroup.LayoutParams.MATCH_PARENT) && (params.height == ViewGroup.LayoutParams.MATCH_PARENT))
		{
			super.setLayoutParams(params);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent me) {
		// The detector sees every event, including those answered with false, so its focus deltas
		// stay current.
		moveDetector.onTouchEvent(me);
		AppUtils.logDebug("CustomPanelLayout", "ON_TOUCH");
		if(me.getAction() == MotionEvent.ACTION_UP || me.getAction() == MotionEvent.ACTION_CANCEL){
			if (pressed) {
				if (!moving) {
					// Released before the hold elapsed: the pending long press is cancelled, so a
					// short tap never starts a move.
					handler.removeCallbacks(longPressRunnable);
				} else {
					panel.endMove();
					moving = false;
					panel.finishMove();
				}
				AppUtils.logDebug("CustomPanelLayout", "on_Touch: ACTION_UP: " + moving);
				pressed = false;
				return true;
			}
		}
		else if(me.getAction() == MotionEvent.ACTION_DOWN){
			AppUtils.logDebug("CustomPanelLayout", "on_Touch: ACTION_DOWN");
			// The move button is tested before the toggle frame, and only the move button must be
			// visible; the pressed check ignores a second down while one is active.
			if(panel.isInsideView(me, panel.findViewById(R.id.move_button)) && panel.findViewById(R.id.move_button).getVisibility() == View.VISIBLE && !pressed){
				AppUtils.logDebug("CustomPanelLayout", "on_Touch: ACTION_DOWN_MOVE");
				pressed = true;
				moving = true;
				panel.startMove();
				return true;
			}
			else if(panel.isInsideView(me, panel.findViewById(R.id.toggle_frame)) && !pressed){
				AppUtils.logDebug("CustomPanelLayout", "on_Touch: ACTION_DOWN_PANEL");
				pressed = true;
				handler.postDelayed(longPressRunnable, 1000);
				return true;
			}
		}
		return false;
	}

	Runnable longPressRunnable = new Runnable() {
		@Override
		public void run() {
			// Re-checks the flags because the hold may have ended, or a move begun, before the
			// delay ran.
			if (!moving && pressed) {
				moving = true;
				panel.startMove();
			}
		}
	};

	/**
	 * Shifts the panel by the detector's focus delta only while moving; it returns true in both
	 * cases.
	 */
	private class MoveListener extends MoveGestureDetector.OnMoveGestureListener {
		@Override
		public boolean onMove(MoveGestureDetector detector) {
			if(moving){
				panel.setX(panel.getX() + detector.getFocusDelta().x);
				panel.setY(panel.getY() + detector.getFocusDelta().y);
				panel.invalidate();
			}
			return true;
		}
	}
}
