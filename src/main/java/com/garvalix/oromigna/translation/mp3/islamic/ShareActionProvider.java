package com.garvalix.oromigna.translation.mp3.islamic;

import android.content.Context;
import android.content.Intent;

/**
 * The share action of the options menus (ActionBarSherlock's share provider).
 */
public class ShareActionProvider extends com.actionbarsherlock.widget.ShareActionProvider {

	public ShareActionProvider(Context context) {
		super(context);
	}

	/** Sets the file name of the share history. */
	public void a(String historyFileName) {
		setShareHistoryFileName(historyFileName);
	}

	/** Sets the intent shared. */
	public void a(Intent shareIntent) {
		setShareIntent(shareIntent);
	}
}
