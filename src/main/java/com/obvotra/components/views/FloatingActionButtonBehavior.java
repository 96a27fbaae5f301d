/*
 * A CoordinatorLayout behavior for a FloatingActionsMenu that reacts to any LinearLayout sibling,
 * moving the menu vertically depending on whether that layout reaches across the menu's left edge.
 * Both callbacks cast the child, so the behavior must only be attached to a FloatingActionsMenu.
 */
package com.obvotra.components.views;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.obvotra.components.utils.AppUtils;

/**
 * Drag behavior floating action button
 */
public class FloatingActionButtonBehavior extends CoordinatorLayout.Behavior {

    public FloatingActionButtonBehavior(Context context, AttributeSet attrs) {}

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child,
                                   View dependency) {
        return dependsOn(parent, (FloatingActionsMenu) child, dependency);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child,
                                          View dependency) {
        return updateTranslation(parent, (FloatingActionsMenu) child, dependency);
    }

    public boolean dependsOn(CoordinatorLayout parent, FloatingActionsMenu child,
                                View dependency) {
        return dependency instanceof LinearLayout;
    }

    public boolean updateTranslation(CoordinatorLayout parent, FloatingActionsMenu child,
                                        View dependency) {
        AppUtils.logDebug("FloatingActionButtonBehavior", "panel_right: " + dependency
                .getRight() + ", child.getLeft(): " + child.getLeft());
        // Overlap: right 300 beyond left 200 with translationY 0 and height 100 gives min(0, -100)
        // = -100, lifting the menu by the layout's height. Otherwise translation plus height is
        // capped at 0, so the menu is never pushed below its laid-out place.
        if (dependency.getRight() > child.getLeft()) {
            float translationY = Math.min(0, dependency.getTranslationY() - dependency.getHeight()
            );
            child.setTranslationY(translationY);
        } else {
            float translationY = Math.min(0, dependency.getTranslationY() + dependency.getHeight()
            );
            child.setTranslationY(translationY);
        }
        // Always true, so the coordinator treats the child as changed after every dependency
        // update.
        return true;
    }

}
