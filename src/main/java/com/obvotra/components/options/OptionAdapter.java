package com.obvotra.components.options;

import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.obvotra.components.views.ProgressWheel;

/**
 * Base of the option lists' grid adapter. OptionListActivity.OptionAdapter extends ItemsAdapter,
 * so OptionAdapter.ViewHolder there and OptionAdapter.ItemsAdapter.ViewHolder here are one type:
 * the views of one option cell.
 */
public abstract class OptionAdapter extends BaseAdapter {

    public abstract static class ItemsAdapter extends OptionAdapter {

        public static class ViewHolder {

            public ImageView thumbImage;
            public RelativeLayout textFrame;
            public TextView titleText;
            public VideoView videoView;
            public ImageView lockImage;
            public ImageView warningImage;
            public ImageView playImage;
            public ProgressWheel progressWheel;
        }
    }
}
