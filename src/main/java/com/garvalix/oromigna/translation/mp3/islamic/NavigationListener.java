package com.garvalix.oromigna.translation.mp3.islamic;

import android.content.Context;
import android.content.Intent;

import com.actionbarsherlock.app.ActionBar;

/**
 * List navigation of the action bar over R.array.activity_titles /
 * R.array.activity_classes: choosing another entry starts that activity,
 * choosing the current one does nothing.
 */
public class NavigationListener implements ActionBar.OnNavigationListener {
	private final Context context;
	private final int position;
	private final ActionBar actionBar;

	public NavigationListener(Context context, int position, ActionBar actionBar) {
		this.context = context;
		this.position = position;
		this.actionBar = actionBar;
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// Choosing the entry of the current screen does nothing.
		if (itemPosition != position) {
			String[] classNames = context.getResources().getStringArray(R.array.activity_classes);
			// An index outside the class array starts nothing but still resets the selection.
			if ((itemPosition >= 0) && (itemPosition < classNames.length)) {
				Intent intent = new Intent();
				// Class names are relative to the package: "Foo" opens the package name followed
				// by ".Foo".
				intent.setClassName(context, context.getPackageName() + "." + classNames[itemPosition]);
				context.startActivity(intent);
			}
			// Back on this screen, the list shows this activity again.
			actionBar.setSelectedNavigationItem(position);
		}
		return true;
	}
}
