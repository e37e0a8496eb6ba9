/*
 * Callbacks SideBarLayout fires after opening, after closing, and on a tap over shifted content.
 */
package ru.pelraro.calendar.ui.sidebar;

public interface SidebarListener {
	
	public void onSidebarOpened();
	
	public void onSidebarClosed();
	
	public boolean onContentTouchedWhenOpening();
}
