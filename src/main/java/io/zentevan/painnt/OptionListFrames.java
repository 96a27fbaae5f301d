/*
 * Configures a frame picker on top of FrameOptionList. Search is off, frame pages and preview
 * images come from server URLs built here, the unlock menu item is hidden, and full access follows
 * the subscription unlock state.
 */
package io.zentevan.painnt;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;

import com.obvotra.components.effects.MediaItem;
import com.obvotra.components.network.ServerConfig;
import com.obvotra.components.options.FrameOptionList;
import com.obvotra.components.options.OptionAdapter;
import com.obvotra.components.utils.AppUtils;

public class OptionListFrames extends FrameOptionList{

	@Override
	protected void onItemSelected(final MediaItem mi) {
	}

	@Override
	public boolean isSearchEnabled() {
		return false;
	}

	@Override
	protected void onViewHolderCreated (OptionAdapter.ItemsAdapter.ViewHolder holder) {
	}

	@Override
	protected void onItemResult(MediaItem mi, int position, Intent data) {
		String thumb_id = getThumbId(mi.id);

		// The literal "None" counts as no thumbnail and leaves the result Intent's data untouched.
		if (!thumb_id.equals("None"))
			data.setData(Uri.parse(thumb_id));
	}

	@Override
	protected String combineThumbName(String is, String src){
		return ServerConfig.getCdnHost(this)+"/cdn/images/painnt_frame_previews/" + src + ".jpg";
	}

	@Override
	protected String getPageUrl(int page) {
		// Page 2 gives <json host>/json/painnt_frames/2?lang= followed by the app's language code.
		return ServerConfig.getJsonHost(this)+"/json/painnt_frames/" + page + "?lang=" + AppUtils.getLanguageCode(this);
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	boolean b = super.onCreateOptionsMenu(menu);
    	// Hides the unlock item only after the superclass has built the menu.
    	unlockMenuItem.setVisible(false);
    	return b;
    }

	@Override
	public boolean hasFullAccess() {
		return SubscriptionManager.refreshUnlockState((Context) this);
	}
}
