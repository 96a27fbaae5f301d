package com.obvotra.components.views;

import android.content.Context;
import android.util.AttributeSet;

import com.getbase.floatingactionbutton.FloatingActionButton;

/**
 * Adds nothing to the library's FloatingActionButton. Every constructor only forwards.
 */
public class FabGetBase extends FloatingActionButton {

    public FabGetBase(Context context) {
        super(context);
    }

    public FabGetBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FabGetBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
