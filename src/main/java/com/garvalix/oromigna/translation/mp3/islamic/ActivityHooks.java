package com.garvalix.oromigna.translation.mp3.islamic;

import android.app.Activity;
import android.widget.LinearLayout;

/** Lifecycle hooks the list screen calls; its callers show no work for them, so each does nothing. */
public final class ActivityHooks {

	/**
	 * Static hooks only; every body is empty, so calls in any order or number change nothing.
	 */
	private ActivityHooks() {
	}

	public static void onBackPressed(Activity activity) {
	}

	public static void attach(Activity activity, LinearLayout layout) {
	}

	public static void onPause(Activity activity) {
	}

	public static void onResume(Activity activity) {
	}

	public static void onStart(Activity activity) {
	}

	public static void onDestroy(Activity activity) {
	}

	public static void onRestart() {
	}

	public static void pauseAll() {
	}

	public static void stopAll() {
	}
}
