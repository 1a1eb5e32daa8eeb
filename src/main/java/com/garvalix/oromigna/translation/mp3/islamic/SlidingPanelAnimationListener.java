package com.garvalix.oromigna.translation.mp3.islamic;

import android.view.animation.Animation;

/**
 * SlidingPanel's animation listener. SlidingPanel only builds it and starts no animation, so its
 * members do nothing.
 */
class SlidingPanelAnimationListener implements Animation.AnimationListener {
	private final SlidingPanel panel;

	SlidingPanelAnimationListener(final SlidingPanel panel) {
		this.panel = panel;
	}

	@Override
	public void onAnimationStart(final Animation animation) {
	}

	@Override
	public void onAnimationEnd(final Animation animation) {
	}

	@Override
	public void onAnimationRepeat(final Animation animation) {
	}
}
