package com.obvotra.components.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * ViewPager that shows its neighbouring pages beside the current one. After setMatchChildWidth,
 * a page only takes the width of the view with that id inside it (e.g. the featured image): the
 * rest of the page width becomes a negative page margin, plus the margin given with
 * setPageMargin, so the next pages peek in at the sides.
 */
public class MarginMultiViewPager extends ViewPager {

    private int matchWidthChildResId = 0;
    private int basePageMargin = 0;
    private boolean needsMeasurePage = false;

    public MarginMultiViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Id of the view inside each page whose width is the visible width of a page; 0 turns the
     * matching off.
     */
    public void setMatchChildWidth(int viewId) {
        if (matchWidthChildResId != viewId) {
            matchWidthChildResId = viewId;
            needsMeasurePage = true;
            super.setPageMargin(basePageMargin);
            requestLayout();
        }
    }

    /**
     * The gap between two visible pages.
     */
    @Override
    public void setPageMargin(int marginPixels) {
        basePageMargin = marginPixels;
        needsMeasurePage = matchWidthChildResId != 0;
        super.setPageMargin(marginPixels);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measurePage(widthMeasureSpec, heightMeasureSpec);
    }

    private void measurePage(int widthMeasureSpec, int heightMeasureSpec) {
        if (!needsMeasurePage || matchWidthChildResId == 0 || getChildCount() == 0) {
            return;
        }
        View page = getChildAt(0);
        View match = page.findViewById(matchWidthChildResId);
        if (match == null) {
            needsMeasurePage = false;
            return;
        }
        page.measure(widthMeasureSpec, heightMeasureSpec);
        int pageWidth = page.getMeasuredWidth();
        int childWidth = match.getMeasuredWidth();
        if (childWidth > 0 && pageWidth > 0) {
            needsMeasurePage = false;
            super.setPageMargin(basePageMargin - (pageWidth - childWidth));
            // keep enough pages alive to fill the width on both sides
            setOffscreenPageLimit((int) Math.ceil((float) pageWidth / (float) childWidth) + 1);
            requestLayout();
        }
    }
}
