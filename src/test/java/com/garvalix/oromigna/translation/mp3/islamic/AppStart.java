package com.garvalix.oromigna.translation.mp3.islamic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The app's start: Robolectric is the host. It launches Podcast7383 as the manifest declares it
 * and does the host's part, no more: every service intent that the app starts is resolved to its
 * service (component, or intent-filter), each service is created once and handed the intent, each
 * bind gets the service's binder, MediaPlayer gets media info (the device's part), and the main
 * looper is idled until the screen settles. It prints what the list screen shows and writes a PNG.
 * Run with: mvn test -Dtest=AppStart (the podcast's stand-in host of stubs/ running).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	/** Media info the device would read from each source: two minutes of audio. */
	static final int MEDIA_DURATION_MS = 120000;

	/**
	 * Keyed by class name: one instance per service, so starts and binds reach the same object.
	 */
	static final Map<String, Service> services = new HashMap<String, Service>();
	private static int startId;

	/** Creates the app's services once and hands every bind its service's binder. */
	static void bootHost() throws Exception {
		// Cleared so each boot creates new services instead of reusing those of an earlier test.
		services.clear();
		// Every data source reports 120000 ms with no preparation delay, so prepare completes
		// under ShadowMediaPlayer.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 0));
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication shadowApp = shadowOf(app);
		PackageManager pm = app.getPackageManager();
		for (ServiceInfo info : pm.getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
			ComponentName component = new ComponentName(info.packageName, info.name);
			// onBind is called here at boot, so every declared service is created even if nothing
			// binds it.
			IBinder binder = service(info.name).onBind(new Intent().setComponent(component));
			// A service whose onBind returns null gets no bind registration and is reached only by
			// started intents.
			if (binder != null) {
				shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(component), component, binder);
				// The action form of the intent is registered too, so binds made by action reach
				// the same binder.
				for (IntentFilter filter : shadowOf(pm).getIntentFiltersForService(component)) {
					for (Iterator<String> actions = filter.actionsIterator(); actions.hasNext();) {
						Intent intent = new Intent(actions.next()).setComponent(component);
						shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
					}
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	static Service service(String className) throws Exception {
		Service service = services.get(className);
		if (service == null) {
			service = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create().get();
			services.put(className, service);
		}
		return service;
	}

	/** Delivers the started service intents; returns whether there were any. */
	static boolean deliverStartedServices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		boolean delivered = false;
		Intent intent;
		// Drains the queue; a service started during delivery is picked up in the same loop.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			ComponentName component = intent.getComponent();
			// An intent without a component is resolved through the manifest's intent filters.
			if (component == null) {
				ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
				component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
			}
			// startId keeps growing across deliveries, so each start gets its own id.
			service(component.getClassName()).onStartCommand(intent, 0, ++startId);
			delivered = true;
		}
		return delivered;
	}

	/** Idles the main looper and delivers service intents until nothing more happens. */
	static void settle() throws Exception {
		int quiet = 0;
		// Ends after 8 quiet rounds in a row or after 600 rounds. Each quiet round sleeps 25 ms so
		// worker threads can post.
		for (int round = 0; quiet < 8 && round < 600; round++) {
			boolean work = deliverStartedServices();
			shadowOf(Looper.getMainLooper()).idle();
			// A delivered intent resets the quiet count, since the service may start or post more.
			if (work) {
				quiet = 0;
			} else {
				quiet++;
				Thread.sleep(25);
			}
		}
	}

	/** Starts the podcast's stand-in host of stubs/ unless it already answers on port 8383. */
	static void startStubHost() throws Exception {
		// A host already answering on 8383 is reused and not stopped.
		if (stubHostAnswers()) {
			return;
		}
		final Process host = new ProcessBuilder("sh", "stubs/podcast_host.sh").redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Stops the host this JVM started when the JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(host::destroy));
		// Waits up to 100 × 100 ms = 10 s and returns even if the port never answers.
		for (int i = 0; i < 100 && !stubHostAnswers(); i++) {
			Thread.sleep(100);
		}
	}

	private static boolean stubHostAnswers() {
		// Only a connect is tried, so any listener on 8383 counts.
		try (java.net.Socket socket = new java.net.Socket("localhost", 8383)) {
			return true;
		} catch (java.io.IOException e) {
			return false;
		}
	}

	static ActivityController<Podcast7383> launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The manifest's launcher intent starts the activity as the home screen would.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<Podcast7383> controller = Robolectric.buildActivity(Podcast7383.class, launcher).setup();
		settle();
		return controller;
	}

	@Test
	public void start() throws Exception {
		bootHost();
		Podcast7383 activity = launch().get();
		System.out.println("== " + activity.getSupportActionBar().getTitle() + " / "
				+ UiHelper.getActivityTitle(activity, activity.activityIndex));
		ListAdapter adapter = activity.getListAdapter();
		// A null adapter prints no rows.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			AudioItem item = (AudioItem) adapter.getItem(i);
			System.out.println((i + 1) + ". " + item.getTitle() + "  <" + item.getFileUrl() + ">");
		}
		View root = activity.getWindow().getDecorView();
		// The decor view's laid-out size sets the PNG size.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path comes from -Dstart.png, by default target/podcast7383.png.
		String png = System.getProperty("start.png", "target/podcast7383.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen written to " + png);
	}
}
