package com.garvalix.oromigna.translation.mp3.islamic;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

/**
 * Saved view state that carries the panel's open state as one int after the base state. Reading
 * and writing must keep the same order.
 */
class SlidingPanel$SavedState extends View.BaseSavedState {

    public static final Parcelable.Creator CREATOR = new SlidingPanel$SlidingPanelCreator();

    int openState;

    private SlidingPanel$SavedState(final Parcel parcel) {
        super(parcel);
        openState = parcel.readInt();
    }

    /**
     * The extra byte only gives this constructor a different signature, so the creator can call
     * it. The byte is ignored.
     */
    SlidingPanel$SavedState(final Parcel parcel, 
            final byte b) { 
        this(parcel);
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeInt(openState);
    }

}
