/*
 * Opacity follows each setEnabled call, so any code that enables or disables the button also dims
 * or restores it.
 */
package com.obvotra.components.views;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

/**
 * Button that turns grey (half transparent) while it is disabled.
 */
public class GreyableButton extends AppCompatButton {

    private static final float DISABLED_ALPHA = 0.4f;

    public GreyableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // A disabled button is drawn at 0.4 opacity and an enabled one at full opacity, replacing
        // any alpha set earlier.
        setAlpha(enabled ? 1f : DISABLED_ALPHA);
    }
}
