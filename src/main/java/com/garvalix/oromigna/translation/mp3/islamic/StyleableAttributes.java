package com.garvalix.oromigna.translation.mp3.islamic;

/**
 * Attribute sets read with obtainStyledAttributes by the app's own views, in the order of their
 * declare-styleable in res/values/attrs.xml (index 0 is the first attribute).
 */
final class StyleableAttributes {

	/** SlidingPanel's attributes: animationDuration. */
	static final int[] SlidingPanel = { R.attr.animationDuration };

	private StyleableAttributes() {
	}
}
