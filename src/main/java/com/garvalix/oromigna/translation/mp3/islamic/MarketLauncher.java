package com.garvalix.oromigna.translation.mp3.islamic;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Opens store links (Google Play or Amazon) for Market20662.
 */
public final class MarketLauncher {
	/** The application context last handed to this class; isMarketInstalled has none of its own. */
	private static Context appContext;

	private MarketLauncher() {
	}

	public static boolean isAmazonDevice() {
		// The manufacturer name is compared without regard to case.
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/**
	 * Gets the app id of a "details?id=..." sublink.
	 *
	 * @return the app id, or "" when the sublink names none
	 */
	public static String getAmazonAppId(String subLink) {
		String prefix = "details?id=";
		if ((subLink == null) || (subLink.startsWith(prefix) == false)) {
			return "";
		}
		String id = subLink.substring(prefix.length());
		// Stops at the first '&', so "details?id=a.b&x=1" gives "a.b".
		int end = id.indexOf('&');
		if (end != -1) {
			id = id.substring(0, end);
		}
		return id.trim();
	}

	/**
	 * Whether an activity handles market: links. Known only once a context
	 * was given to getMarketAppId or openLink; false before that.
	 */
	public static boolean isMarketInstalled() {
		Context context = appContext;
		if (context == null) {
			return false;
		}
		// Any activity that takes market: links counts, whatever it would find for this package.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:" + context.getPackageName()));
		PackageManager packageManager = context.getPackageManager();
		// A null package manager counts as no market.
		return (packageManager != null) && (packageManager.queryIntentActivities(intent, 0).isEmpty() == false);
	}

	public static String getMarketAppId(Context context, String subLink) {
		remember(context);
		return (subLink != null) ? ("market://" + subLink) : "";
	}

	/**
	 * Opens the market link, or the web link when no activity handles the
	 * market link.
	 */
	public static void openLink(Context context, String marketLink, String webLink) {
		remember(context);
		// The web link is tried only when the market link is empty or no activity takes it.
		if (startView(context, marketLink) == false) {
			if (startView(context, webLink) == false) {
				// The toast shows only when both links fail.
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private static boolean startView(Context context, String link) {
		if ((link == null) || (link.length() == 0)) {
			return false;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		// A context that is not an activity can start an activity only in a new task.
		if ((context instanceof Activity) == false) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	private static void remember(Context context) {
		// Only the first non-null context is kept, and as its application context, so no activity
		// is held.
		if ((context != null) && (appContext == null)) {
			appContext = context.getApplicationContext();
		}
	}
}
