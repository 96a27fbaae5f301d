package com.obvotra.components.community;

import com.obvotra.components.R;

/**
 * The users who liked a creation (extra "creation_id"; "profile_server" the server that holds
 * it). A tap opens a profile.
 */
public class ListLikesActivity extends FollowedFollowingActivity {

    @Override
    protected String getListUrl() {
        return CommunityUtils.creationLikesUrl(getServer(), getIntent().getIntExtra("creation_id", 0));
    }

    @Override
    protected int getListTitle() {
        return R.string.likes;
    }
}
