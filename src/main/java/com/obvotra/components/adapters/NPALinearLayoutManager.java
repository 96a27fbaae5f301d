package com.obvotra.components.adapters;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * LinearLayoutManager without predictive item animations ("NPA"). The rows are filled by
 * background loads that change the adapter's list before notifying it; predictive animations
 * would then work on stale positions and make RecyclerView report an inconsistency.
 */
public class NPALinearLayoutManager extends LinearLayoutManager {

    public NPALinearLayoutManager(Context context) {
        super(context);
    }

    public NPALinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
