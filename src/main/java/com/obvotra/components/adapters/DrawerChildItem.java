package com.obvotra.components.adapters;

/**
 * Represents the child row in the drawer.
 */

public class DrawerChildItem {
 
    private String title;
    private int iconResId;
    private String childId;
    /**
     * Prefix of the default shared-preferences key "<countKey>_count" that holds this child's
     * badge number.
     */
    private String countKey;
     
    /**
	 * @return the countKey
	 */
	public String getCountKey() {
		return countKey;
	}

    public String getTitle() {
        return title;
    }
      
    public int getIconResId() {
        return iconResId;
    }
    
    /**
	 * @return the childId
	 */
	public String getChildId() {
		return childId;
	}
}
