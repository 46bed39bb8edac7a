/*
 * Lets a caller ask for an int icon identifier by index.
 */
package com.viewpagerindicator;

public interface IconProvider {
	public int getIcon(int index);
}
