package com.garvalix.oromigna.translation.mp3.islamic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * Action bar and common menu helpers shared by the activities.
 */
public final class UiHelper {

	private UiHelper() {
	}

	/**
	 * Sets up the action bar of a screen.
	 *
	 * @param actionBar the action bar
	 * @param homeAsUp true for screens below the list (home goes up, the title
	 *            shows); false for the list screen, whose navigation list
	 *            stands in for the title
	 */
	public static void setupActionBar(ActionBar actionBar, boolean homeAsUp) {
		// A null action bar is ignored, so screens without one can call this.
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
			// The title shows only with home-as-up; on the list screen the navigation list takes
			// its place.
			actionBar.setDisplayShowTitleEnabled(homeAsUp);
		}
	}

	public static void setTitle(ActionBar actionBar, CharSequence title) {
		if (actionBar != null) {
			actionBar.setTitle(title);
		}
	}

	/**
	 * Gets the title of an activity from R.array.activity_titles; the app name
	 * for an index outside it.
	 */
	public static String getActivityTitle(Context context, int index) {
		String[] titles = context.getResources().getStringArray(R.array.activity_titles);
		// Out-of-range indexes, negatives included, give the app name instead of throwing.
		if ((index >= 0) && (index < titles.length)) {
			return titles[index];
		}
		return context.getString(R.string.app_name);
	}

	/**
	 * Adds the common menu (About, store link) to an options menu.
	 *
	 * @param includeStoreLink false to leave the store link out
	 */
	public static void inflateCommonMenu(MenuInflater inflater, Menu menu, boolean includeStoreLink) {
		inflater.inflate(R.menu.common_menu, menu);
		// The store link is removed after inflating, so common_menu must keep the R.id.market
		// item.
		if (includeStoreLink == false) {
			menu.removeItem(R.id.market);
		}
	}

	/**
	 * Handles the items of the common menu and the home button.
	 *
	 * @return true if the item was handled
	 */
	public static boolean handleCommonMenuItem(Activity activity, MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			Intent intent = new Intent(activity, Podcast7383.class);
			// CLEAR_TOP returns to the list screen already in the task, finishing the screens
			// above it, instead of stacking a new list.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
			return true;
		} else if (id == R.id.about) {
			// Each activity using this must build the About dialog for id 0.
			activity.showDialog(0);
			return true;
		} else if (id == R.id.market) {
			new Market20662().runIntent(activity);
			return true;
		}
		// False lets the calling activity handle its own items.
		return false;
	}
}
