/*
 * Holds one drawer row, whose kind is fixed by the constructor used and stored in an integer type
 * code that the is-methods read. The no-arg constructor makes a space (0), the color constructor a
 * divider (1), the two-string constructor a section title (2), and the name/icon constructors a
 * regular entry (4). A regular entry carries a name, an icon, a numeric id, a string id and the
 * count id that the adapter uses to look up its badge.
 */
package com.obvotra.components.adapters;

import com.obvotra.components.utils.AppUtils;

import java.util.ArrayList;

public class DrawerItem {
	
	
	private int id=0;
	
	private int iconResId=0;

	private int color=0;
		
	private String name=null;

	private String title=null;
	
	private String stringId =null;
	
	private ArrayList<DrawerChildItem> children;
	
	private boolean isNewsItem = false;
	
	private String countId = null;
	
	private int type = 0;
	
	public DrawerItem() {
		
		type = 0;
	}

	public DrawerItem(int c) {
		
		type = 1;
		color = c;
	}
	
	public DrawerItem(String n, int iconId, int id, boolean news, String string_id, String count_id) {
		type = 4;
		name = n;
		iconResId = iconId;
		this.id = id;
		isNewsItem =  news;
		stringId = string_id;
		countId = count_id;
		AppUtils.logDebug("DrawerItem", "setting count id " + countId + " to " + string_id);
	}
	
	public DrawerItem(String t, String sid) {
		this(t, 0, sid);
	}
	
	public DrawerItem(String n, int iconId, int id, String sid, String que) {
		this(n, iconId, id, false, sid, que);
	}
	
	/**
	 * The public title constructor passes 0 here, so color stays 0, and id is -100 for every title
	 * row.
	 */
	private DrawerItem(String t, int iconId, String sid) {
		type = 2;
		color = iconId;
		title = t;
		id = -100;
		stringId = sid;
	}
		
	/**
	 * @return the color
	 */
	public int getColor() {
		return color;
	}

	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}


	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * @return the icon resource id
	 */
	public int getIconResId() {
		return iconResId;
	}
	
	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}


	/**
	 * @return the children
	 */
	public ArrayList<DrawerChildItem> getChildren() {
		return children;
	}

	public boolean isNewsItem() {
		return type == 3;
	}
	
	public boolean isDivider() {
		return type == 1;
	}
	
	public boolean isSpace() {
		return type == 0;
	}
	
	public String getStringId() {
		return stringId;
	}
	

	/**
	 * Two items are equal when their string ids match; no other field is compared.
	 */
	@Override
	public boolean equals(Object arg1) {
		
		if (arg1 instanceof DrawerItem) {
			return stringId.equals(((DrawerItem)arg1).getStringId());
		}
		return false;
	}
	
	/**
	 * Returns "" instead of null, so callers can call equals on the result without a null check.
	 */
	public String getCountId() {
	    return countId == null? "": countId;
    }
}
