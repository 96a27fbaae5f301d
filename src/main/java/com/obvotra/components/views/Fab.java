package com.obvotra.components.views;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;

/**
 * The design library's FloatingActionButton, placed in a CoordinatorLayout (its layout params are
 * CoordinatorLayout.LayoutParams). Its constructor only forwards.
 */
public class Fab extends FloatingActionButton {

    public Fab(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
