package com.obvotra.components.views;

import android.content.Context;
import android.util.AttributeSet;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.gordonwong.materialsheetfab.AnimatedFab;

/**
 * The library's FloatingActionButton as the FAB of a MaterialSheetFab, which shows it (at a
 * translation) and hides it around the sheet. Every constructor only forwards.
 */
public class FabGetBase extends FloatingActionButton implements AnimatedFab {

    public FabGetBase(Context context) {
        super(context);
    }

    public FabGetBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FabGetBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void show() {
        show(0, 0);
    }

    @Override
    public void show(float translationX, float translationY) {
        setTranslationX(translationX);
        setTranslationY(translationY);
        setVisibility(VISIBLE);
    }

    @Override
    public void hide() {
        setVisibility(INVISIBLE);
    }
}
