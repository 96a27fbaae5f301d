/*
 * Builds the rows of the drawer's user spinner from a list of UserItem, each row showing an icon,
 * a name and an email. The closed spinner and its drop-down list both go through getRowView, so
 * the selected item and the list entries look the same. Rows are recycled, with a holder kept in
 * each row's tag to avoid repeated view lookups.
 */
package com.obvotra.components.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvotra.components.R;

import java.util.List;

/**
 * Adapter for the user spinner shown in the drawer, using a custom spinner row layout.
 */

public class UserSpinnerAdapter extends ArrayAdapter<UserItem> {

	Context context;
	int layoutResId;
	List<UserItem> items;

	public UserSpinnerAdapter(Context context, int layoutResourceID,
			List<UserItem> spinnerDataList) {
		super(context, layoutResourceID, spinnerDataList);
		this.context = context;
		this.layoutResId = layoutResourceID;
		this.items = spinnerDataList;
	}

	@Override
	public View getDropDownView(int position, View convertView,
			ViewGroup parent) {
		return getRowView(position, convertView, parent);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getRowView(position, convertView, parent);
	}

	/**
	 * Inflates the row only when convertView is null and otherwise reuses its holder, then binds
	 * the item at position. The icon is loaded from the item's drawable resource id, so that id
	 * must name a drawable resource.
	 */
	public View getRowView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		UserSpinnerViewHolder holder = null;
		if (row == null) {

			LayoutInflater inflater = LayoutInflater.from(context);

			row = inflater.inflate(layoutResId, parent, false);
			holder = new UserSpinnerViewHolder();
			holder.icon = (ImageView) row.findViewById(R.id.left_pic);
			holder.name = (TextView) row.findViewById(R.id.text_main_name);
			holder.email = (TextView) row.findViewById(R.id.sub_text_email);

			row.setTag(holder);
		} else {
			holder = (UserSpinnerViewHolder) row.getTag();
		}

		UserItem spinnerItem = items.get(position);

		holder.icon.setImageDrawable(ContextCompat.getDrawable(context,spinnerItem.getIconResId()));
		holder.name.setText(spinnerItem.getName());
		holder.email.setText(spinnerItem.getEmail());

		return row;

	}

	/**
	 * Caches the three row views so recycled rows skip findViewById.
	 */
	private static class UserSpinnerViewHolder {
		ImageView icon;
		TextView name;
		TextView email;
	}

}
