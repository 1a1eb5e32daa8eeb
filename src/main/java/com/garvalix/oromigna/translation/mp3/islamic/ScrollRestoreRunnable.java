package com.garvalix.oromigna.translation.mp3.islamic;

import android.widget.ScrollView;

/**
 * Scrolls the track info dialog back to where it was before the activity was
 * recreated, once the dialog's views are laid out.
 */
class ScrollRestoreRunnable implements Runnable {
	private final Podcast7383 podcast;
	private final ScrollView scrollView;

	ScrollRestoreRunnable(Podcast7383 podcast, ScrollView scrollView) {
		this.podcast = podcast;
		this.scrollView = scrollView;
	}

	@Override
	public void run() {
		// trackInfoScrollY is read when this runs, not when it is built, so the latest saved
		// offset is used. Only the vertical offset is restored.
		scrollView.scrollTo(0, podcast.trackInfoScrollY);
	}
}
