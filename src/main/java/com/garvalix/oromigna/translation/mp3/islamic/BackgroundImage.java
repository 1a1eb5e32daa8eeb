package com.garvalix.oromigna.translation.mp3.islamic;

import android.content.res.Resources;
import android.widget.ImageView;

/**
 * Loads the background image shown behind the screens' content.
 */
public final class BackgroundImage {

	/**
	 * Only a static helper, so it is never instantiated.
	 */
	private BackgroundImage() {
	}

	public static void load(ImageView imageView, Resources resources) {
		imageView.setImageDrawable(resources.getDrawable(R.drawable.background));
	}
}
