/*
 * A preference screen, built from an XML resource, on which the user picks the default play mode;
 * getPlayMode reads that choice for the rest of the app. While the screen is resumed, it listens
 * to the default SharedPreferences and keeps the summary of each list preference showing the entry
 * currently chosen.
 */
package com.garvalix.oromigna.translation.mp3.islamic;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;

/**
 * Activity for setting application/user preferences.
 */
public class PodcastPreferences extends SherlockPreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /** preference for default mode of playing tracks */
    private ListPreference playModePreference;

    /**
     * Get the current play mode (will find in preferences). Returns STREAM as
     * the default.
     * 
     * @param context context
     * @return current play mode
     */
    public static PlayMode getPlayMode(final Context context) {

        // STREAM is returned when preferences are unavailable or the key is unset; a stored value
        // must be a PlayMode constant name for valueOf to accept it.
        PlayMode playMode = PlayMode.STREAM;

        final SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        if (sharedPreferences != null) {
            // This is the same key that onCreate looks up on the preference screen.
            final String playModeKey = "DEFAULT_PLAY_MODE";
            final String defaultPlayMode = PlayMode.STREAM.name();
            final String value = sharedPreferences.getString(playModeKey,
                    defaultPlayMode);

            playMode = PlayMode.valueOf(value);
        }

        return playMode;
    }

    @Override
    protected void onCreate(final Bundle bundle) {

        super.onCreate(bundle);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.podcast_prefs);

        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            UiHelper.setupActionBar(actionBar, true);
            UiHelper.setTitle(actionBar, getString(R.string.app_name));
            actionBar.setHomeButtonEnabled(false);
        }

        // The cast requires the preference with this key in the XML to be a ListPreference.
        playModePreference = (ListPreference) getPreferenceScreen()
                .findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // set initial/current summary for play-mode ListPreference
        playModePreference.setSummary(playModePreference.getEntry().toString());

        // register listener to keep summaries in step with changes
        final SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(this);

        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // the listener registered in onResume
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences,
            final String key) {
        // A key with no preference on this screen gives null and fails the instanceof test, so
        // only list preferences have their summaries updated.
        final Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            final ListPreference listPreference = (ListPreference) preference;
            preference.setSummary(listPreference.getEntry());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        PlaybackController.onActivityStopped();
    }

}
