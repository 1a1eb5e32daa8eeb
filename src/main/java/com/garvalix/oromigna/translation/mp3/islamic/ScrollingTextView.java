/*
 * A TextView that always claims focus, which keeps its text scrolling; focus and window-focus
 * losses are not passed on to TextView, only gains.
 */
package com.garvalix.oromigna.translation.mp3.islamic;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that always reports itself as focused, so that its text keeps
 * scrolling.
 */
public class ScrollingTextView extends TextView {

	public ScrollingTextView(final Context context) {
		super(context);
	}

	public ScrollingTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollingTextView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean isFocused() {
		return true;
	}

	@Override
	protected void onFocusChanged(final boolean focused, final int direction,
			final Rect previouslyFocusedRect) {
		// Passing on only gains keeps TextView from reacting to a loss of focus.
		if (focused) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}

	@Override
	public void onWindowFocusChanged(final boolean focused) {
		if (focused) {
			super.onWindowFocusChanged(focused);
		}
	}


}
