/*
 * A LinearLayout that reads its animation duration from XML, loads a fade animation, and holds a
 * listener built around itself. Its SavedState writes an openState int after the view's own state,
 * and SlidingPanelCreator rebuilds SavedState from a parcel.
 */
package com.garvalix.oromigna.translation.mp3.islamic;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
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
				attributeSet, R.styleable.SlidingPanel, 0, 0);

		// Falls back to 300 ms when not set in XML.
		animationDuration = styledAttributes.getInt(R.styleable.SlidingPanel_animationDuration, 300);

		styledAttributes.recycle();

		animation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	/**
	 * This field initializer runs after super and before the constructor body, so the listener
	 * exists before the duration is read.
	 */
	Animation.AnimationListener animationListener = new SlidingPanelAnimationListener(
			this);

	static class SavedState extends View.BaseSavedState {

		/**
		 * Android looks up this static CREATOR field to rebuild SavedState from a parcel.
		 */
		public static final Parcelable.Creator CREATOR = new SlidingPanelCreator();

		int openState;

		private SavedState(final Parcel parcel) {
			super(parcel);
			// Read after the superclass state, in the same order writeToParcel writes them.
			openState = parcel.readInt();
		}

		@Override
		public void writeToParcel(final Parcel parcel, final int flags) {
			super.writeToParcel(parcel, flags);
			parcel.writeInt(openState);
		}

	}

	/**
	 * Creates SavedState from a parcel.
	 */
	static class SlidingPanelCreator implements Parcelable.Creator<SavedState> {

		@Override
		public SavedState createFromParcel(final Parcel parcel) {
			// It can call the private constructor because both classes are nested in SlidingPanel.
			return new SavedState(parcel);
		}

		@Override
		public SavedState[] newArray(final int size) {
			return new SavedState[size];
		}
	}

}
