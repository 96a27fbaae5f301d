/*
 * An AppCompatSpinner whose drop-down is made as wide as the spinner and shifted up so the
 * selected row opens over the spinner itself. The offset is reset on every click, before the popup
 * is shown, with a rule chosen by AppConfig.sdkVersion.
 */
package com.obvotra.components.views;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;

import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;

public class OverlapSpinner extends AppCompatSpinner {

    public OverlapSpinner (Context context) {

        super(context);
    }

    public OverlapSpinner(Context context, AttributeSet attrs) {

        super(context, attrs);

    }

    @Override
    public boolean performClick() {
        AppUtils.logDebug("OverlapSpinner", "vertical offset " +  -getHeight() * getSelectedItemPosition()
                + " current " + getDropDownVerticalOffset());

        setDropDownWidth(getWidth());

        // API 24 and up also checks the screen bottom; 20 to 23 shift up one spinner height per
        // row above the selection, so height 50 and position 3 give -150; below 20 one more height
        // is subtracted, giving -200.
        if(AppConfig.sdkVersion >= 24) {

            adjustDropDownPosition();
        } else if (AppConfig.sdkVersion >= 20) {
            setDropDownVerticalOffset(-getHeight() * getSelectedItemPosition());
        } else {
            setDropDownVerticalOffset((-getHeight() * getSelectedItemPosition()) - getHeight());
        }

        return super.performClick();
    }

    /**
     * Estimates the popup bottom as the spinner's screen top plus spinner height times item count
     * plus the offset, treating each row as tall as the spinner. Example: top 1500, height 100, 8
     * items, position 2 give 1500 + 800 - 200 = 2100; past a visible bottom of 1900, the offset
     * becomes +100.
     */
    private void adjustDropDownPosition() {
        setDropDownVerticalOffset(-getHeight() * getSelectedItemPosition());

        AppUtils.logDebug("OverlapSpinner", "height popup " + (getHeight() * getAdapter().getCount()));

        int[] loc = new int[2];
        getLocationOnScreen(loc);
        AppUtils.logDebug("OverlapSpinner", "loc height " + loc[1]);

        // Get the visible area of the window.
        Rect r = new Rect();
        getWindowVisibleDisplayFrame(r);
        AppUtils.logDebug("OverlapSpinner", "getWindowVisibleDisplayFrame r bottom ");
        AppUtils.logDebug("OverlapSpinner", "jump condition+ " + (loc[1] + getHeight() * getAdapter().getCount()
                + getDropDownVerticalOffset()) + ">" + r.bottom);

        boolean jump = ((loc[1]+ getHeight()*getAdapter().getCount() +
                getDropDownVerticalOffset()) > r.bottom);

        AppUtils.logDebug("OverlapSpinner", "jump condition+ " + jump);
        if(jump) {
            setDropDownVerticalOffset(getHeight());
        }
    }


}
