package com.garvalix.oromigna.translation.mp3.islamic;

/** Set on the list adapter (and cleared in onStop) but never called, so it has no members. */
public interface AdapterListener {
}
