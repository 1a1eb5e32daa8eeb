package com.garvalix.oromigna.translation.mp3.islamic;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * A linear layout used as a sliding panel.
 */

public class SlidingPanel extends LinearLayout {

	private int animationDuration = 300; // default value
	private boolean open = false;

	private Animation animation = null;

	public SlidingPanel(final Context context, final AttributeSet attributeSet) {
		super(context, attributeSet);

		final TypedArray styledAttributes = context.obtainStyledAttributes(
				attributeSet, StyleableAttributes.SlidingPanel, 0, 0);

		// Index 0 is the first attribute of StyleableAttributes.SlidingPanel, and it falls back to
		// 300 ms when not set in XML.
		animationDuration = styledAttributes.getInt(0, 300);

		styledAttributes.recycle();

		animation = AnimationUtils.loadAnimation(context, R.anim.fade);

		String msg = "SlidingPanel construct isOpen: " + open;
	}

	Animation.AnimationListener animationListener = new SlidingPanelAnimationListener(
			this);

}
