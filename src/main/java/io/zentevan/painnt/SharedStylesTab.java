/*
 * Supplies a new SharedStylesFragment as the default fragment of this community tab.
 */
package io.zentevan.painnt;

import android.support.v4.app.Fragment;

import com.obvotra.components.community.CommunityUtils;

public class SharedStylesTab extends CommunityUtils {

    @Override
    public Fragment createDefaultTabFragment() {
        return new SharedStylesFragment();
    }

}
