/*
 * Feeds a ViewPager with image pages built from PagerItems. Each page inflates a layout, sizes its
 * image and gradient overlay from dimension resources, loads the thumbnail through Glide and hides
 * the spinner when the load callback runs. Touching an image runs the stop Runnable to pause
 * auto-scrolling, and lifting or cancelling runs the anim Runnable to resume it. A tap opens the
 * item through MainDrawerActivity. The context is held weakly, and release drops the list and both
 * runnables.
 */
package com.obvotra.components.adapters;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvotra.components.R;
import com.obvotra.components.activities.MainDrawerActivity;
import com.obvotra.components.effects.BaseEffect;
import com.obvotra.components.images.GlideHelper;
import com.obvotra.components.utils.AnalyticsUtils;
import com.obvotra.components.utils.AppUtils;

import java.lang.ref.WeakReference;
import java.util.List;

public class ImagePagerAdapter extends PagerAdapter {

	/**
	 * Weak so the adapter doesn't keep the activity alive. instantiateItem returns null once it is
	 * gone.
	 */
	private final WeakReference<Context> contextRef;
    private List<PagerItem> items;

    private Runnable stopPager, animPager;

    public static class PagerItem {
        public String name;
        public String thumbUrl;
        public int effectId;
        public BaseEffect item;

        public PagerItem(String name, int effid, String url, BaseEffect lao) {
            this.name = name;
            this.effectId = effid;
            this.thumbUrl = url;
            this.item = lao;
        }
    }

	/**
	 * stop_pager and anim_pager are run from image touches to pause and resume auto-scrolling.
	 */
	public ImagePagerAdapter(Context context, List<PagerItem> elements, Runnable anim_pager, Runnable stop_pager) {
		contextRef = new WeakReference<>(context);
		this.items = elements;
		animPager = anim_pager;
        stopPager = stop_pager;
	}

	/**
	 * Also clears the caller's list, since it is held by reference. Afterwards getCount returns 0.
	 */
	public void release() {
		if (items != null) {
            items.clear();
        }
		contextRef.clear();

		items = null;
        stopPager = null;
		animPager = null;
	}

	/**
	 * Inflates a throwaway copy of the page layout only to read the image view's id. Returns 0
	 * when the context is gone.
	 */
	public int getImageViewId() {
		Context context = contextRef.get();
		int image_id = 0;
		if (context != null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.viewpager_image, null);
			image_id = layout.findViewById(R.id.viewpager_image_imageview).getId();
		}
		return image_id;
	}

	@Override
	public Object instantiateItem(ViewGroup collection, int position) {
		// When the context has been collected, nothing is added to the collection and null is
		// returned.
		final Context context = contextRef.get();
		ViewGroup layout = null;

		if (context != null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			layout = (ViewGroup) inflater.inflate(R.layout.viewpager_image, collection, false);
			ImageView iv = (ImageView) layout.findViewById(R.id.viewpager_image_imageview);
			View gradient = layout.findViewById(R.id.viewpager_gradient);

			int height = (int) context.getResources().getDimension(R.dimen.image_viewpager_height);
			int width_land = (int) context.getResources().getDimension(R.dimen.image_viewpager_width_land);

			int width = (int) context.getResources().getDimension(R.dimen.image_viewpager_width);

			int image_viewpager_padding = (int) context.getResources().getDimension(R.dimen.image_viewpager_padding);

			AppUtils.logDebug("ImageViewPagerAdapter", "viewpager image width " + width);

			// A zero width dimension makes the image fill the page width.
			if (width == 0)
				width = ViewGroup.LayoutParams.MATCH_PARENT;

			// Tablets, phablets and landscape screens use the landscape width, which overrides the
			// zero fallback too.
			if (AppUtils.isTablet(context) || AppUtils.isPhablet(context) || Configuration.ORIENTATION_LANDSCAPE == context.getResources().getConfiguration().orientation) {
				width = width_land;
			}

			AppUtils.logDebug("ImageViewPagerAdapter", "ImageViewPager Width " + width + " padding " + image_viewpager_padding);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
			iv.setPadding(image_viewpager_padding, image_viewpager_padding, image_viewpager_padding, image_viewpager_padding);
			iv.setLayoutParams(params);

			// The gradient gets the image's size and is aligned to its left and right edges. Its
			// margins equal the image padding, so it covers only the area inside that padding.
			RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(width, height);
			params2.setMargins(image_viewpager_padding, image_viewpager_padding, image_viewpager_padding, image_viewpager_padding);
			params2.addRule(RelativeLayout.ALIGN_LEFT, iv.getId());
			params2.addRule(RelativeLayout.ALIGN_RIGHT, iv.getId());
			gradient.setLayoutParams(params2);

			AppUtils.logDebug("ImageViewPagerAdapter", "instantiateItem setMatchChildWidth: " + R.id.viewpager_image_imageview);

			if (items != null) {

                // The position is taken modulo the list size, so positions beyond the list wrap
                // around. For example, position 7 with 5 items shows item 2.
                final PagerItem pagerItem = items.get(position % items.size());

                final ViewGroup final_layout = layout;

                // The callback hides the loading spinner once Glide finishes.
                GlideHelper.loadImageWithCallback(context, pagerItem.thumbUrl, iv, R.color.app_color, new Runnable() {
                    @Override
                    public void run() {
                        final_layout.findViewById(R.id.viewpager_progress).setVisibility(View.GONE);
                    }
                });

                TextView tv = (TextView) layout.findViewById(R.id.viewpager_image_title);
                tv.setText(pagerItem.name);

                    // Requires the context to be a MainDrawerActivity, which opens the item; a
                    // view event with the item's effect id is logged first.
                    iv.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            AppUtils.logDebug("ImageViewPagerAdapter", "Item clicked " + pagerItem.effectId + " name " + pagerItem.name + " thumb " + pagerItem.thumbUrl);
                            AnalyticsUtils.sendEvent(context, "item", "view",
                                    Integer.toString(pagerItem.item.effectId));
                            ((MainDrawerActivity) context).onItemClicked(v, pagerItem.item, false, false);
                        }
                    });

			} else {
                final ViewGroup final_layout = layout;
                // After release there are no items, so the page loads a null URL with the app
                // color placeholder.
                GlideHelper.loadImageWithCallback(context, null, iv, R.color.app_color, new Runnable() {
                    @Override
                    public void run() {
                        final_layout.findViewById(R.id.viewpager_progress).setVisibility(View.GONE);
                    }
                });
            }

				// Returning false leaves the event unconsumed, so the click listener still fires.
				iv.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						AppUtils.logDebug("ImageViewPagerAdapter", "action event " + event.getAction());
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							// stop viewpager auto scroll task
                            if (stopPager != null) {
                                stopPager.run();
                            }
						} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
							// here we may re-enable the auto anim with stop/start mechanism
							if (animPager != null)
								animPager.run();
						}

						return false;
					}
				});
			collection.addView(layout);
		}
		return layout;
	}

	@Override
	public void destroyItem(ViewGroup collection, int position, Object view) {
		// The object is the page layout returned by instantiateItem.
		collection.removeView((View) view);
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity check, because instantiateItem returns the page view itself as its key.
		return view == object;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Unlike instantiateItem this uses no modulo, so positions at or past the end give null.
		return items != null && position < items.size() ? items.get(position).name : null;
	}
}
