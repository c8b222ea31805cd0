package wf.rosetta_nomap.ui;

import android.net.Uri;
import android.os.Bundle;

import wf.rosetta_nomap.html.Element;

/**
 * An OnNavigationListener can be implemented to handle onNavigate events. 
 * onNavigate events occur whenever wuerfel needs to display a new screen. 
 * In some cases the navigationType can imply how the new page should be handled.
 * 
 * @modoc
 */
public interface OnNavigateListener {
	/**
	 * CACHE_* values reuse 0, 1 and 2, which are also NAVIGATION_UNCHANGED, NAVIGATION_PUSHED and
	 * NAVIGATION_RESET. A value only has meaning together with the parameter it is passed in,
	 * cacheType or navigationType.
	 */
	public static final int BROWSER = 3;
	public static final int BROWSER_LAUNCHED = 6;
	public static final int CACHE_FETCH = 1;
	public static final int CACHE_FORCE_FETCH = 2;
	public static final int CACHE_NORMAL = 0;
	public static final int DATA_UPDATE = 7;
	public static final int NAVIGATION_BACK = 9;
	public static final int NAVIGATION_BACKGROUND = 8;
	/**
	 * Every number from 0 to 13 is taken by the constants here, so a new code needs a fresh value.
	 * Reusing one makes two codes indistinguishable.
	 */
	public static final int NAVIGATION_CURRENT_STACK_RESET = 13;
	public static final int NAVIGATION_PUSHED = 1;
	public static final int NAVIGATION_RESET = 2;
	public static final int NAVIGATION_UNCHANGED = 0;
	public static final int POPUP_BOTTOM = 4;
	public static final int POPUP_CENTER = 5;
	public static final int POPUP_PUSHED_BOTTOM = 10;
	public static final int POPUP_PUSHED_CENTER = 11;
	public static final int SMARTONE_TRANSCODE = 12;
	/**
	 * 1000 lies well outside the 0 to 13 range, so it cannot collide with the other codes.
	 */
	public static final int UPDATE_SCREEN = 1000;

	/**
	 * Fires when wuerfel wishes to display a new screen.
	 * 
	 * @param name The name of the WF Template to be used.
	 * @param sourceUrl The source url of the new content.
	 * @param sourceElement The UI element that initiated this action (possibly null).
	 * @param navigationType The type of navigation. Options are 
	 * NAVIGATION_UNCHANGED (should immediately return without 
	 * navigating).
	 * NAVIGATION_PUSHED (a new screen was opened, should clear all 
	 * other popup windows).
	 * NAVIGATION_BACK (a new screen is opened via back keys, should
	 * clear all other popup windows).
	 * POPUP_PUSHED_BOTTOM (a new popup window was opened, should 
	 * only display the bottom part of the screen).
	 * POPUP_PUSHED_CENTER (a new popup window was opened, should  
	 * only display the center part of the screen).
	 * NAVIGATION_RESET (a new screen was opened, which should clear 
	 * the screen stack).			
	 * DATA_UPDATE (data update for current screen)
	 * NAVIGATION_CURRENT_STACK_RESET (clear current screen stack)
	 * @param cacheType The cache type. Options are CACHE_NORMAL (cache 
	 * should not be cleared, if the page ordinarily shouldn't be cached, then 
	 * this may be a normal page load). CACHE_FETCH (cache should not 
	 * be cleared, and if the page ordinarily shouldn't be cached, it may be written 
	 * to cache). CACHE_FORCE_FETCH (cache should be cleared before fetch).
	 *
	 */
	public boolean onNavigate(String name, Uri sourceUrl, UIElement sourceElement, int navigationType, int cacheType, Bundle unused, boolean render);
	
	/**
	 * Fires when wuerfel wishes to display a new screen.
	 * 
	 * @param name The name of the WF Template to be used.
	 * @param sourceUrl The source url of the new content.
	 * @param sourceElement The HTML element that initiated this action, either 
	 * a WF Template or a link.
	 * @param navigationType The type of navigation. Options are 
	 * NAVIGATION_UNCHANGED (should immediately return without 
	 * navigating).
	 * NAVIGATION_PUSHED (a new screen was opened, should clear all 
	 * other popup windows).
	 * NAVIGATION_BACK (a new screen is opened via back keys, should
	 * clear all other popup windows).
	 * POPUP_PUSHED_BOTTOM (a new popup window was opened, should 
	 * only display the bottom part of the screen).
	 * POPUP_PUSHED_CENTER (a new popup window was opened, should  
	 * only display the center part of the screen).
	 * NAVIGATION_RESET (a new screen was opened, which should clear 
	 * the screen stack).
	 * DATA_UPDATE (data update for current screen)
	 * NAVIGATION_CURRENT_STACK_RESET (clear current screen stack)
	 * @param cacheType The cache type. Options are CACHE_NORMAL (cache 
	 * should not be cleared, and if the page ordinarily shouldn't be cached, then 
	 * this may be a normal page load). CACHE_FETCH (cache should not 
	 * be cleared, and if the page ordinarily shouldn't be cached, it may be written 
	 * to cache). CACHE_FORCE_FETCH (cache should be cleared before fetch).
	 * 
	 */
	public boolean onNavigate(String name, Uri sourceUrl, Element sourceElement, int navigationType, int cacheType);

	/**
	 * This will execute a WF: Command.
	 * 
	 * @param sourceUrl The command to execute.
	 */
	public boolean doWFCommand(Uri sourceUrl);
	
	/**
	 * Shows an alert with the given message.
	 * 
	 * @param msg The message to display.
	 */
	public void showAlert( String msg );
	
	/**
	 * Carries only the code what, with no object or arguments attached.
	 */
	public void sendEmptyMessage( int what );
}
