/*
 * Pages frame entries from a JSON feed into an option list whose first entry is always a "None"
 * choice. Both updateList and loadMore start a new thread that runs one shared loader. Under a
 * single lock, the loader fetches the current page, adds each frame that has an id, and moves on
 * to the next page. An empty or failed page stops further loading. A generation counter, bumped by
 * updateList, restarts paging at page 1. Subclasses supply page URLs and thumbnail names.
 */
package com.obvotra.components.options;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Display;

import com.obvotra.components.R;
import com.obvotra.components.fragments.LazyMenuFragment;
import com.obvotra.components.network.CachedDownloader;
import com.obvotra.components.effects.MediaItem;
import com.obvotra.components.utils.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FrameOptionList extends OptionListActivity  {
	
	private boolean loading;
	private int page;
	// Bumped by updateList. A loader that sees a new value starts over at page 1, and a page
	// fetched under an older value is dropped, so updateList never waits for a download.
	private volatile int generation;
	private int loadedGeneration;
	
	private final Object lock = new Object();
	
	@Override
	public void onCreate (Bundle savedInstanceState) {
		int thumbSize = 100;
		setThumbSize(thumbSize,thumbSize);
		setThumbResource(R.drawable.no_thumb);

		refreshAdapter();
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void refreshAdapter() {
		// Resets the list to empty before adding "None", so that entry always comes first.
		setItems(this.getString(R.string.chooseframe), new String[0], new String[0], new String[0], new boolean[0]);
		addItem(this.getString(R.string.none), "None", "",false);
		
		super.refreshAdapter();
	}

	protected abstract String getPageUrl(int page);
	protected abstract String combineThumbName(String resolution, String frameName);
	
	protected String getThumbId(String frameName) {
		String resolution = "";

		Display display = getWindowManager().getDefaultDisplay();
		// Wider displays get the "md_" prefix: at width 480, combineThumbName("md_", name) is
		// used; at 320 the prefix is empty.
		if (AppUtils.getDisplayWidth(display) > 400) {
			resolution = "md_";
		}

		// An empty name maps to "None", the same thumb value the "None" entry uses.
		return !frameName.equals("") ? combineThumbName(resolution,frameName) : "None";
	}

	static class Frame {
		public String name;
		public String id;
		public boolean locked;
		
		Frame(String name, String id) {
			this.name = name;
			this.id = id;
		}

		@Override
		public boolean equals(Object object) {
			return id.equals(((Frame)object).id);
		}
	}

	private Frame[] loadFrames(int page) {
		CachedDownloader CachedDownloader = new CachedDownloader(getBaseContext());
		String url = getPageUrl(page);

		// The search URL has the page number placed between two parts, e.g. "a?p=" and "&q=x" with
		// page 3 give "a?p=3&q=x".
		if (searching) {
			String[] separated = LazyMenuFragment.buildSearchUrls(this, searchQuery,"frames");
			url = separated[0] + page + separated[1];
		}

		// Downloads are cached for up to one day.
		String content = CachedDownloader.download(url, DateUtils.DAY_IN_MILLIS);

		try {
			JSONObject jObject = AppUtils.parseJsonStrict(content);
			JSONArray jsonFrames = jObject.getJSONArray("data");
			if (jsonFrames == null || jsonFrames.length() == 0) {
				AppUtils.logError("getFrame", "Error getting data xml");
				return new Frame[0];
			}
			Frame[] frames;
			// The array has one slot per entry, so search results from other apps leave null
			// slots, which the loader skips.
			frames = new Frame[jsonFrames.length()];
			for (int i = 0; i < jsonFrames.length(); i++) {
				try {
					if (searching && !jsonFrames.getJSONObject(i).optString("app").equals("frames"))
						continue;
					String name = jsonFrames.getJSONObject(i).optString("title");
					String id = jsonFrames.getJSONObject(i).optString("effid");
					frames[i] = new Frame(name, id);
				} catch (JSONException e) {
					AppUtils.printStackTrace(e);
				}
			}
			return frames;
		} catch (Exception e) {
			AppUtils.printStackTrace(e);
		}
		return null;
	}
	
	Runnable loader = new Runnable() {
        public void run() {
            // The lock is held through the network fetch, so only one loader thread works at a
            // time.
            synchronized (lock) {
				int gen = generation;
				if (gen != loadedGeneration) {
					loadedGeneration = gen;
					page = 1;
					loading = true;
				}
				// Once the end is reached, loadMore does nothing until updateList starts a new
				// generation.
				if (!loading) {
					return;
				}
				Frame[] frames = loadFrames(page);
				if (gen != generation) {
					// updateList ran during the fetch; its own thread loads page 1 again.
					return;
				}
				if (frames != null && frames.length > 0) {
					for (Frame f : frames) {
						if (f != null && !f.id.equals("")) {
							addItem(f.name,getThumbId(f.id), f.id, f.locked);
						}
					}
					// The page advances only after a page that returned entries.
					page++;
				}
				else {
					loading = false;
				}
			}
        }
    };

    @Override
    protected void onItemResult(MediaItem item, int which, Intent data) {

    }

	@Override
	public void bindViewHolder(OptionAdapter.ViewHolder holder, MediaItem item) {

	}

	@Override
	public synchronized void updateList() {
		generation++;
		new Thread(loader).start();
	}

	@Override
	public synchronized void loadMore() {
		// Continues from the current page without restarting.
		new Thread(loader).start();
	}

	@Override
	public String getListType() {
		return "OptionListFrames";
	}

}
