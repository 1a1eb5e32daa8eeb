package com.garvalix.oromigna.translation.mp3.islamic;

/** Run at the end of the list screen's onCreate; its caller shows no task, so run does nothing. */
public final class StartupTasks {

	private StartupTasks() {
	}

	public static void run(Podcast7383 podcast) {
	}
}
