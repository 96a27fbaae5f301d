package com.obvotra.components.dialogs;

/**
 * An item with a name (title).
 */
public class NamedItem {
	private String name;
	
	public NamedItem(String name) {
		this.name = name;
	}
	
	/**
	 * Does nothing in this class.
	 */
	public void reset() {
	}
	
	/**
	 * Returns the name from the constructor or the last setName call.
	 */
	public String getName() {
		return name;
	}

	public void setName (String name) {
		this.name = name;
	}
}
