/*
 * Hosts a ProfileFragment inside CommunityActivity and titles the screen from the launching
 * intent's "name" extra, falling back to the app name. When a card dialog is shown, its listener
 * callback stores it so a configuration change can dismiss it. A successful result for request 101
 * first verifies the authentication code, then refreshes the profile and hands the original
 * request on to the fragment. Other successful results go straight to the fragment.
 */
package com.obvotra.components.community;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.support.v4.app.Fragment;

import com.obvotra.components.R;
import com.obvotra.components.dialogs.card.CardDialogListener;

public class ProfileActivity extends CommunityActivity
        implements CardDialogListener {

	/**
	 * Holds only the most recent dialog from onCardShown; it is never cleared, so a dismissed
	 * dialog may be dismissed again.
	 */
	private Dialog cardDialog;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		// Dismissed before super so the dialog does not outlive the configuration change.
		if(cardDialog != null){
			cardDialog.dismiss();
		}

		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected Fragment createFragment() {
		return new ProfileFragment();
	}

	@Override
	protected String getActivityTitle() {

		String title = null;
		if (getIntent() != null) {
			title = getIntent().getStringExtra("name");
		}
		if (title == null) {
			title = getString(R.string.app_name);
		}
		return title;
	}

	@Override
	public void onCardShown(Dialog card_dialog) {
		this.cardDialog = card_dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {

		if (resultCode == RESULT_OK) {
			// Request 101 means an authentication round-trip; the code of the request that started
			// it travels in the result's "request_code" extra.
			if (requestCode==101) {

				// The fragment must implement CommunityAuth.CommunityRefreshListener, or the cast throws.
				CommunityUtils.verifyAuthenticationCode(this, new Runnable() {
					public void run() {
                        ((CommunityAuth.CommunityRefreshListener) ProfileActivity.this.fragment).refreshProfile();

                        // forward the original request to the fragment after a short delay
                        new Handler().postDelayed(new Runnable() {

                            public void run() {
                                // Runs 150 ms after the refresh; if the extra is absent the
                                // fragment gets -100 as the request code.
                                ProfileActivity.this.fragment.onActivityResult(data.getIntExtra("request_code", -100), resultCode, data);
                            }
                        }, 150);


					}
				},
						null, data);


			} else {
				// Results that are not RESULT_OK never reach the fragment here; only super sees
				// them.
				fragment.onActivityResult(requestCode, resultCode, data);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
