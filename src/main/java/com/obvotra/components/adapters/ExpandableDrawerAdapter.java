/*
 * Feeds the navigation drawer's ExpandableListView with DrawerItem groups and DrawerChildItem
 * children, all taken from one list. getGroupView picks a look for each group (spinner, title,
 * divider, space or regular entry) by switching the visibility of sections inside one inflated
 * row. For childless entries it reads a badge count from the default SharedPreferences under
 * "<countId>_count", or from FavoritesManager for "favs". getChildView does the same count lookup
 * for children. Both views then restyle themselves from the list's checked state, so the parent
 * passed in must be an ExpandableListView.
 */
package com.obvotra.components.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obvotra.components.R;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;
import com.obvotra.components.utils.FavoritesManager;

import java.util.ArrayList;
import java.util.List;

/**
 * ExpandableListAdapter for the ListView of the drawer. Can take any child
 * or group of the type DrawerItem or DrawerChildItem
 *
 */

@SuppressWarnings("ALL") public class ExpandableDrawerAdapter extends ArrayAdapter<DrawerItem> implements ExpandableListAdapter {

	/**
	 * The list reference passed to the constructor is kept and read on every call, so later
	 * changes to it appear when the list redraws.
	 */
	private List<DrawerItem> items;
    /**
     * Layout inflated for group rows; it must contain every view id looked up in getGroupView.
     */
    private int layoutResId;
    private Context context;
 
    /**
     * drawerLabels is only logged and must be non-null. Only the application context is kept,
     * so the adapter holds no Activity.
     */
    public ExpandableDrawerAdapter(Context context, int layoutResourceID,
    		List<DrawerItem> listItems, String[] drawerLabels) {
    	
        super(context.getApplicationContext(), layoutResourceID , listItems);

        this.context = context.getApplicationContext();
        this.items = listItems;
        this.layoutResId = layoutResourceID;
        
        AppUtils.logInfo("ExpandListAdapter", "gpls.length CREATE: "+drawerLabels.length); 
        for (String s: drawerLabels)
        	AppUtils.logInfo("ExpandListAdapter", "gpls CREATE: "+s);
    }
 
    @Override
    public int getGroupCount() {
        // Each entry of the list is one group.
        return items.size();
    }
 
    @Override
    public int getChildrenCount(int groupPosition) {
    	// A group with a null child list counts as having no children, which also makes
    	// getGroupView treat it as a plain entry with a badge.
    	ArrayList<DrawerChildItem> chList = items.get(groupPosition).getChildren();
    	return chList == null ? 0 : chList.size();
    }
 
    @Override
    public Object getGroup(int groupPosition) {
        return items.get(groupPosition);
    }
 
    @Override
    public Object getChild(int groupPosition, int childPosition) {
    	ArrayList<DrawerChildItem> chList = items.get(groupPosition).getChildren();
    	// Returns null when the group has no child list.
    	return chList == null ? null: items.get(groupPosition).getChildren().get(childPosition);
    }
 
    @Override
    public long getGroupId(int groupPosition) {
        // Ids are just positions, so they shift when items are inserted or removed.
        return groupPosition;
    }
 
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @SuppressLint("NewApi") @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        AppUtils.logInfo("GroupPosition", groupPosition+"");

        DrawerViewHolder drawerHolder = null;
        
        View view = convertView;
        
        // A null convertView means a fresh row: inflate the layout and cache every sub-view in a
        // holder stored as the tag, so recycled rows skip the findViewById lookups.
        if (view == null) {
        	
        	LayoutInflater inflater = LayoutInflater.from(context);
        	drawerHolder = new DrawerViewHolder();
        	view = inflater.inflate(layoutResId, parent, false);
        	drawerHolder.root = view.findViewById(R.id.custom_drawer_item);
        	drawerHolder.name = (TextView) view.findViewById(R.id.drawer_itemName);
        	drawerHolder.icon = (ImageView) view.findViewById(R.id.drawer_icon);
        	drawerHolder.spinner = (Spinner) view.findViewById(R.id.drawerSpinner);
        	drawerHolder.title = (TextView) view.findViewById(R.id.drawerTitle);
        	// titleText and title refer to the same TextView.
        	drawerHolder.titleText = drawerHolder.title;
        	drawerHolder.divider = view.findViewById(R.id.drawerTitle_divider);
        	drawerHolder.space = view.findViewById(R.id.space);
        	drawerHolder.expandIcon = (ImageView) view.findViewById(R.id.drawer_icon_expand);
            drawerHolder.newsCount = (TextView) view.findViewById(R.id.drawer_icon_news);
            drawerHolder.communityCount = (TextView) view.findViewById(R.id.drawer_community_news);
        	drawerHolder.itemLayout = (RelativeLayout) view.findViewById(R.id.itemLayout);
        	drawerHolder.spinnerLayout = (LinearLayout) view.findViewById(R.id.spinnerLayout);
                 
            view.setTag(drawerHolder);
        
        } else {
            drawerHolder = (DrawerViewHolder) view.getTag();
        }
        
        DrawerItem dItem =  (DrawerItem) this.getGroup(groupPosition);

        // Re-enabled first because a recycled row may have been disabled by the title, divider or
        // space branch.
        drawerHolder.root.setEnabled(true);

        AppUtils.logDebug("ExpandListAdapter", "ditem "+dItem+" name "+dItem.getName()+" title "+dItem.getTitle()+
                " icon "+dItem.getIconResId()+" id "+dItem.getStringId());
        
        // Every branch sets all five sections (space, divider, title, item layout, spinner
        // layout), so a recycled row shows nothing left over from the kind it was last bound to.
        // The title check comes before the divider and space checks.
        if(dItem.isNewsItem()){
        	
        	drawerHolder.space.setVisibility(View.GONE);
        	drawerHolder.divider.setVisibility(View.GONE);
        	drawerHolder.titleText.setVisibility(View.GONE);
        	drawerHolder.itemLayout.setVisibility(View.GONE);
        	drawerHolder.spinnerLayout.setVisibility(View.VISIBLE);

        	
        	//create a list of items to hold the spinner items
        	List<UserItem> userList = new ArrayList<UserItem>();
        	//create the adapter to hold the list of items
        	UserSpinnerAdapter adapter = new UserSpinnerAdapter(context, R.layout.custom_spinner_item, userList);
        	// The user list starts empty, and each bind installs a new adapter and a new listener
        	// on the spinner.
        	drawerHolder.spinner.setAdapter(adapter);
        	
        	drawerHolder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					// Selecting any user only shows a short toast.
					Toast.makeText(context, "User Changed", Toast.LENGTH_SHORT).show();
					
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					
				}
        	});
        }else if(dItem.getTitle() != null){
        
        	drawerHolder.space.setVisibility(View.GONE);
        	drawerHolder.divider.setVisibility(View.GONE);
        	drawerHolder.titleText.setVisibility(View.VISIBLE);
        	drawerHolder.itemLayout.setVisibility(View.GONE);
        	drawerHolder.spinnerLayout.setVisibility(View.GONE);
        	
        	drawerHolder.title.setText(dItem.getTitle());
        	// Title, divider and space rows disable the root; the regular branch leaves it enabled
        	// from the reset above.
        	drawerHolder.root.setEnabled(false);

        } else if (dItem.isDivider()) {
        	
        	drawerHolder.space.setVisibility(View.GONE);
        	drawerHolder.divider.setVisibility(View.VISIBLE);
        	drawerHolder.titleText.setVisibility(View.GONE);
        	drawerHolder.itemLayout.setVisibility(View.GONE);
        	drawerHolder.spinnerLayout.setVisibility(View.GONE);
        	
        	drawerHolder.root.setEnabled(false);

        	// A color of 0 means none was given, so the default divider color resource is used;
        	// otherwise the item's color is applied as a resource id.
        	if (dItem.getColor()!=0)
            	drawerHolder.divider.setBackgroundResource(dItem.getColor());
        	else drawerHolder.divider.setBackgroundResource(R.color.drawer_title_divider);

        } else if (dItem.isSpace()) {
        
        	drawerHolder.space.setVisibility(View.VISIBLE);
        	drawerHolder.divider.setVisibility(View.GONE);
        	drawerHolder.titleText.setVisibility(View.GONE);
        	drawerHolder.itemLayout.setVisibility(View.GONE);
        	drawerHolder.spinnerLayout.setVisibility(View.GONE);
        	drawerHolder.root.setEnabled(false);

        } else {
        
            AppUtils.logDebug("ExpandListAdapter", "groupPosition: " + groupPosition);

        	drawerHolder.space.setVisibility(View.GONE);
        	drawerHolder.divider.setVisibility(View.GONE);
        	drawerHolder.titleText.setVisibility(View.GONE);
        	drawerHolder.spinnerLayout.setVisibility(View.GONE);
        	drawerHolder.itemLayout.setVisibility(View.VISIBLE);
        	
        	drawerHolder.name.setText(dItem.getName());
        	// -10000 marks an entry without an icon: the icon is hidden and the name gets 12dp of
        	// left padding. Any other value is loaded as a drawable resource, and the padding is
        	// cleared because the row may be recycled.
        	if(dItem.getIconResId() != -10000){
        		drawerHolder.icon.setVisibility(View.VISIBLE);
        		drawerHolder.icon.setImageDrawable(ContextCompat.getDrawable(context,dItem.getIconResId()));
				drawerHolder.name.setPadding(0,0,0,0);
        	}else{
        		drawerHolder.icon.setVisibility(View.GONE);
        		drawerHolder.name.setPadding(AppUtils.dpToPx(context, 12),0,0,0);
        	}
        // Only childless entries show count badges; expandable entries show the expand/collapse
        // arrow instead and hide both badges.
        if(dItem.getChildren()==null) {
        	// INVISIBLE rather than GONE keeps the arrow's space in the layout.
        	drawerHolder.expandIcon.setVisibility(View.INVISIBLE);
        	
        	AppUtils.logInfo("ExpandListAdapter", ""+groupPosition);
        	
        	// Guards the list lookup; an out-of-range position hides both badges.
        	if(items.size()>groupPosition && groupPosition >= 0) {
        		 final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                 String count_id = items.get(groupPosition).getCountId();
                 AppUtils.logDebug("ExpandListAdapter", "glps "+groupPosition+" "+count_id);
                 int count = 0;

                 // "favs" reads the live favorites count; any other id reads the int stored under
                 // the id plus "_count". For example, "free" reads "free_count", with 0 as the
                 // default, and an item with no count id reads "_count".
                 if (count_id.equals("favs")) {
                     count = FavoritesManager.getFavsCount(getContext());
                 } else {
                     count = settings.getInt(count_id+"_count", 0);
                 }

        		 AppUtils.logInfo("ExpandListItem", "count = "+count+", groupPosition:"+groupPosition);
        		 // A positive count shows the number; zero or a negative value hides the badge.
        		 if (count > 0) {
                     SpannableString str = new SpannableString(Integer.toString(count));
        			 drawerHolder.newsCount.setVisibility(View.VISIBLE);
        			 drawerHolder.newsCount.setBackgroundResource(R.color.transparent);
                     drawerHolder.newsCount.setTextColor(context.getResources().getColor(R.color.list_count_number_color));
        			 drawerHolder.newsCount.setText(str);

                     // For "nonfree" and "free", the number is bold, 16sp and in the selected
                     // colour when the separate "premium_count" or "news_count" preference is
                     // above 0; otherwise it stays at 14sp.
                     if (count_id.equals("nonfree")) {
                         if (settings.getInt("premium_count", 0) > 0) {
                             str.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                             drawerHolder.newsCount.setTextSize(16f);
                             drawerHolder.newsCount.setTextColor(context.getResources().getColor(
                                     R.color.selected_count_number_color));
                         } else {
                             drawerHolder.newsCount.setTextSize(14f);
                             str.removeSpan(Typeface.BOLD);
                         }
                     } else if (count_id.equals("free")) {
                         if (settings.getInt("news_count", 0) > 0) {
                             str.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                             drawerHolder.newsCount.setTextSize(16f);
                             drawerHolder.newsCount.setTextColor(context.getResources().getColor(
                                     R.color.selected_count_number_color));
                         } else {
                             drawerHolder.newsCount.setTextSize(14f);
                             str.removeSpan(Typeface.BOLD);
                         }
                     } else {
                         drawerHolder.newsCount.setTextSize(14f);
                     }
        		 } else {
        			 drawerHolder.newsCount.setVisibility(View.INVISIBLE);
        		 }

                 // The second badge is updated only for the "community" entry, from the
                 // "activity_count" preference.
                 if (count_id.equals("community")) {
                     int community_count = settings.getInt("activity_count", 0);
                     if (community_count > 0) {
                         SpannableString community_count_str = new SpannableString(Integer.toString(community_count));
                         drawerHolder.communityCount.setVisibility(View.VISIBLE);
                         drawerHolder.communityCount.setBackgroundResource(R.color.transparent);
                         drawerHolder.communityCount.setTextColor(context.getResources().getColor(R.color.list_count_number_color));
                         drawerHolder.communityCount.setText(community_count_str);
                     } else {
                         drawerHolder.communityCount.setVisibility(View.INVISIBLE);
                     }
                 }
        	 } else {
                 drawerHolder.newsCount.setVisibility(View.INVISIBLE);
                 drawerHolder.communityCount.setVisibility(View.INVISIBLE);
             }
        	
        	
        } else {
        	drawerHolder.expandIcon.setVisibility(View.VISIBLE);
            drawerHolder.newsCount.setVisibility(View.INVISIBLE);
            drawerHolder.communityCount.setVisibility(View.INVISIBLE);

            // The arrow drawable follows whether the group is currently open.
            if(isExpanded == false){
        		drawerHolder.expandIcon.setBackgroundResource(R.drawable.ic_action_expand);
        	}else{
        		drawerHolder.expandIcon.setBackgroundResource(R.drawable.ic_action_collapse);
        	}
        }
        }

        // The checked state is read at groupPosition. The selection colours are applied last, so
        // they overwrite the badge text colour set above in both cases. Below API 16 the older
        // setBackgroundDrawable is used, because setBackground exists only from API 16.
        if (((ExpandableListView)parent).isItemChecked(groupPosition)){

            if (AppConfig.SDK_VERSION<16) view.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.drawer_selected)));
            else view.setBackground(new ColorDrawable(context.getResources().getColor(R.color.drawer_selected)));
            drawerHolder.newsCount.setTextColor(context.getResources().getColor(R.color.selected_count_number_color));

        } else {

            if (AppConfig.SDK_VERSION<16) view.setBackgroundDrawable(null);
            else view.setBackground(null);
            drawerHolder.newsCount.setTextColor(context.getResources().getColor(R.color.list_count_number_color));
        }

        return view;
    }
 
    @SuppressLint("NewApi") @Override
    public View getChildView(int groupPosition, final int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
 
        DrawerChildItem child = (DrawerChildItem) getChild(groupPosition, childPosition);
         
        View view = convertView;
         
        // Child rows keep no holder, so their views are looked up on every bind; the row is
        // inflated without a parent.
        if(view==null){
            LayoutInflater infalInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = infalInflater.inflate(R.layout.expandlist_child_item, null);
        }
    
        view.findViewById(R.id.expandlist_child_item).setBackgroundColor(
				context.getResources().getColor(R.color.drawer_child_color));
        final TextView tv = (TextView) view.findViewById(R.id.tvChild);
        tv.setText(child.getTitle());
        // The child id goes with the title TextView as its tag.
        tv.setTag(child.getChildId());
        
        final ImageView icon = (ImageView) view.findViewById(R.id.drawer_child_icon);
        // The icon is shown only for positive resource ids; 0 or a negative value hides it.
        if(child.getIconResId() > 0){
        	icon.setVisibility(View.VISIBLE);
        	icon.setBackgroundResource(child.getIconResId());
        } else {
        	icon.setVisibility(View.GONE);
        }
        
        final TextView number_total = (TextView) view.findViewById(R.id.child_icon_number);

        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        int count = 0;

        // When the parent group's count id is "favs", every child shows the favorites count;
        // otherwise each child reads "<countKey>_count", so a key "k" reads "k_count".
        if (items.get(groupPosition).getCountId().equals("favs")) {
            count = FavoritesManager.getFavsCount(getContext());
        } else {
            count = settings.getInt(child.getCountKey()+"_count", 0);
        }

        if (count > 0) {
       	 	number_total.setVisibility(View.VISIBLE);
       	 	number_total.setText(Integer.toString(count));
        } else {
        	number_total.setVisibility(View.INVISIBLE);
        }

        // The child's checked state is looked up at childPosition + 100, and the group is not part
        // of the lookup. For example, the child at position 2 is treated as selected when position
        // 102 is checked.
        if (((ExpandableListView)parent).isItemChecked(childPosition+100)){

            if (AppConfig.SDK_VERSION<16) view.setBackgroundColor(context.getResources().getColor(R.color.drawer_selected));
            else view.setBackground(new ColorDrawable(context.getResources().getColor(R.color.drawer_selected)));
            number_total.setTextColor(context.getResources().getColor(R.color.selected_count_number_color));

        } else {

            if (AppConfig.SDK_VERSION<16) view.setBackgroundColor(context.getResources().getColor(R.color.drawer_child_color));
            else view.setBackground(new ColorDrawable(context.getResources().getColor(R.color.drawer_child_color)));
            number_total.setTextColor(context.getResources().getColor(R.color.list_count_number_color));
        }

        return view;
    }
 
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child can be selected.
        return true;
    }
 
    @Override
    public void onGroupExpanded(int groupPosition) {
    }
 
    @Override
    public void onGroupCollapsed(int groupPosition) {
    }
 
    @Override
    public long getCombinedChildId(long groupId, long childId) {
        // Packs group and child into one id: group 3, child 5 gives 30005. The ids stay distinct
        // while child ids are below 10000.
        return groupId * 10000L + childId;
    }
 
    @Override
    public long getCombinedGroupId(long groupId) {
        // Group 3 gives 30000.
        return groupId * 10000L;
    }
    
    /**
     * Caches the group row's sub-views and is stored as the row's tag.
     */
    private static class DrawerViewHolder {
    	View root;
        TextView name;
        TextView title;
        ImageView icon;
        Spinner spinner;
        ImageView expandIcon;
        TextView newsCount;
        TextView communityCount;
        View divider;
        View space;
        TextView titleText;
        RelativeLayout itemLayout;
        LinearLayout spinnerLayout;
    }

    /**
     * Runs getGroupView for each group whose count id is "favs", passing null as convertView so a
     * fresh row is inflated and the favorites count is read again. The parent must be the
     * ExpandableListView, because getGroupView casts it.
     */
    public void refreshFavoriteCounts(ExpandableListView parent) {

        for (int i = 0; i < items.size(); i++) {

            DrawerItem draw = items.get(i);
            if (draw != null) {
                String count_id = draw.getCountId();
                if (count_id != null && count_id.equals("favs")) {
                    getGroupView(i, false, null, parent);
                }
            }
        }
    }
}
