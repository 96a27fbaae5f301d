/*
 * Sets the next activity, color and size on the base start screen in onCreate, all before
 * super.onCreate is called.
 */
package io.zentevan.painnt;

import android.os.Bundle;

import com.obvotra.components.activities.BaseStartActivity;

public class PainntPurchaseActivity extends BaseStartActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setNextActivity(Done.class, true, true);
        setColor(16711680);
        setSize(40);

        super.onCreate(savedInstanceState);
    }
}
