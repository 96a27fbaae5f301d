package com.obvotra.components.community;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;

import com.obvotra.components.R;
import com.obvotra.components.activities.TrackedActivity;
import com.obvotra.components.dialogs.CardDialog;
import com.obvotra.components.effects.BaseEffect;
import com.obvotra.components.utils.AppUtils;

/**
 * A community screen: shows the fragment of createFragment (by default a user's profile), given
 * the intent's extras as arguments ("id" and "name" of the user for a profile).
 */
public class CommunityActivity extends TrackedActivity implements CardDialog.CardHost {

    protected Fragment fragment;

    private Dialog cardDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.community_activity);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        String title = getActivityTitle();
        if (title != null) {
            setTitle(title);
        }

        fragment = getSupportFragmentManager().findFragmentById(R.id.community_fragment_container);
        if (fragment == null) {
            fragment = createFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.community_fragment_container, fragment)
                    .commit();
        }
    }

    protected Fragment createFragment() {
        return ProfileFragment.newInstance();
    }

    /**
     * The title of the screen: the intent's "name", or null for the default.
     */
    protected String getActivityTitle() {
        return getIntent().getStringExtra("name");
    }

    /**
     * An effect of the screen was tapped: it is opened in the app it belongs to.
     */
    public void onItemClicked(View view, BaseEffect effect, boolean relist, boolean nullColors) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.buildEffectUri(
                AppUtils.getAppNameLower(getPackageName()), Integer.toString(effect.effectId)))));
    }

    /**
     * The options card of an effect, or null when it has none.
     */
    public Dialog createEffectDialog(BaseEffect effect) {
        return null;
    }

    @Override
    public void onCardShown(Dialog card) {
        cardDialog = card;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (fragment == null) {
            return;
        }
        if (requestCode == CommunityUtils.REQUEST_SIGN_IN) {
            if (resultCode == RESULT_OK) {
                CommunityUtils.verifyAuthenticationCode(this, new Runnable() {
                    @Override
                    public void run() {
                        if (fragment instanceof CommunityAuth.CommunityRefreshListener) {
                            ((CommunityAuth.CommunityRefreshListener) fragment).refreshProfile();
                        }
                        fragment.onActivityResult(data.getIntExtra("request_code", -100), RESULT_OK, data);
                    }
                }, null, data);
            }
        } else if ((requestCode & 0xffff0000) == 0) {
            // Results of the fragment's own requests reach it without this.
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (cardDialog != null) {
            cardDialog.dismiss();
            cardDialog = null;
        }
        super.onDestroy();
    }
}
