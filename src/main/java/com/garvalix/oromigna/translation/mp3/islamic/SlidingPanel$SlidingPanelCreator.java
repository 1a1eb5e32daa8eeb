package com.garvalix.oromigna.translation.mp3.islamic;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Creates SlidingPanel$SavedState from a parcel, through the constructor that the state keeps
 * for it.
 */
class SlidingPanel$SlidingPanelCreator implements Parcelable.Creator<SlidingPanel$SavedState> {

	@Override
	public SlidingPanel$SavedState createFromParcel(final Parcel parcel) {
		return new SlidingPanel$SavedState(parcel, (byte) 0);
	}

	@Override
	public SlidingPanel$SavedState[] newArray(final int size) {
		return new SlidingPanel$SavedState[size];
	}
}
