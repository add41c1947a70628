/*
 * Stands in for the Android system around the app under Robolectric, so that screens and services
 * behave as on a device. init() resets the shared static state whenever Robolectric hands out a
 * new application and registers the services' binders. The media shadows are told each file's
 * length from duration() and the tags of one file. launch() opens a screen through its launcher
 * entry. settle() then repeatedly delivers recorded service starts to the single live instance of
 * each service class, idles every looper and waits for background tasks, until two rounds in a row
 * find nothing to do. await() repeats settle() until a condition holds.
 */
package com.elvenix.TamerAshour;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import loopback.LoopbackServer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the host's part that Robolectric only records: starts a screen from its launcher entry,
 * delivers started services' intents to one live instance per service class, hands the bound
 * services' binders to bindService, and gives the device's media player and tag reader what a
 * real device would read from each file (its duration and tags). Used by the tests and StartApp.
 */
public final class Host {
	/**
	 * Prefix of the audio service's intent actions, completed with "START" and "PLAY" in init().
	 */
	private static final String AUDIO = "com.elvenix.TamerAshour.audio.action.";
	/**
	 * One controller per service class, so every start and bind reaches the same instance; emptied
	 * for each new application.
	 */
	private static final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
	/** Robolectric records bindService intents among the started ones: these are only bound. */
	private static final List<Intent> bindOnly = new ArrayList<>();
	/**
	 * The application that the static state was built for; init() compares it by identity to
	 * detect a new test.
	 */
	private static Application app;
	/**
	 * Pool that replaces AsyncTask's executor; settle() polls its active count and queue to know
	 * when background work is done.
	 */
	private static ThreadPoolExecutor tasks;
	/**
	 * Start id passed to each delivered onStartCommand, so every delivery gets a distinct, rising
	 * id; restarts from 1 in each test.
	 */
	private static int startId;

	private Host() {
	}

	/** Sets the host up once per test (Robolectric gives each test a new application). */
	static Application init() {
		Application a = RuntimeEnvironment.getApplication();
		// Later calls within the same test find the same application and return at once, so
		// callers may call init() freely.
		if (a == app) {
			return a;
		}
		app = a;
		// Controllers and bind-only intents of the previous application must not leak into this
		// test.
		services.clear();
		bindOnly.clear();
		startId = 0;
		LoopbackServer.start();
		// the local broadcaster is a static singleton: screens of an earlier test must not hear this one
		Object broadcaster = ReflectionHelpers.getStaticField(LocalBroadcastManager.class, "mInstance");
		// The singleton is only dropped when it is tied to an earlier application; one that
		// already belongs to this test is kept with its registered receivers.
		if (broadcaster != null && ReflectionHelpers.getField(broadcaster, "mAppContext") != a) {
			ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		}
		// Four fixed threads on an unbounded queue: tasks queue up rather than being refused.
		tasks = new ThreadPoolExecutor(4, 4, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		// The player asks for each source's length here; the 0 passed with it is the preparation
		// delay, so preparing completes without waiting on the clock.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(duration(source(ds)), 0));
		// Only this one url gets title, artist, album and year tags; other files are read with
		// none.
		String tagged = LoopbackServer.BASE + "/audio/tagged.wav";
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Title");
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag Artist");
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tag Album");
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		// START and the cache service are only bound, so their recorded intents are skipped in
		// settle(); PLAY gets a binder too but is left out of bindOnly, so a started PLAY is still
		// delivered.
		bindOnly.add(bindable(AudioService.class, AUDIO + "START"));
		bindable(AudioService.class, AUDIO + "PLAY");
		bindOnly.add(bindable(AudioCacheService.class, null));
		return a;
	}

	/** A file's duration in ms, as the device's decoder would report it; the live stream goes on for an hour. */
	static int duration(String source) {
		// Example: a source ending in "/live" gives 3600000 ms, so a test running the clock a few
		// seconds never reaches its end.
		if (source.endsWith("/live")) {
			return 3600000;
		}
		// web1.wav gives 2000, web2.wav 3000, and every other file 1000, which shows as "0:01".
		return source.endsWith("web1.wav") ? 2000 : source.endsWith("web2.wav") ? 3000 : 1000;
	}

	/**
	 * Reads DataSource's private dataSource field by reflection; if the read fails it returns "",
	 * which matches no suffix and falls back to the 1000 ms default.
	 */
	private static String source(DataSource ds) {
		try {
			Field f = DataSource.class.getDeclaredField("dataSource");
			f.setAccessible(true);
			return String.valueOf(f.get(ds));
		} catch (ReflectiveOperationException e) {
			return "";
		}
	}

	/**
	 * Builds an explicit intent for the class with the given action, then tells the shadow to
	 * answer bindService for matching intents with the binder that the live instance returns from
	 * onBind. The intent is returned so callers can compare recorded intents against it with
	 * filterEquals.
	 */
	private static Intent bindable(Class<? extends Service> cls, String action) {
		Intent intent = new Intent(action, null, app, cls);
		Service service = service(cls);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, cls), service.onBind(intent));
		return intent;
	}

	/** The live instance of a service, created on first use as the system would. */
	@SuppressWarnings("unchecked")
	static <S extends Service> S service(Class<S> cls) {
		// Calling this in init() through bindable() creates the services as soon as the host is
		// set up, before any screen connects.
		ServiceController<?> c = services.get(cls);
		if (c == null) {
			// create() runs onCreate once; later starts and binds reuse this instance.
			c = Robolectric.buildService(cls).create();
			services.put(cls, c);
		}
		return (S) c.get();
	}

	/** Starts a screen from its launcher entry: created, started, resumed and visible. */
	static <T extends Activity> T open(Class<T> screen) {
		// Same as launch() with no extras, returning the activity itself.
		return launch(screen, null).get();
	}

	static <T extends Activity> ActivityController<T> launch(Class<T> screen, Bundle extras) {
		Application a = init();
		// Only activities declared with MAIN and LAUNCHER in this package are found, so a screen
		// without a launcher entry fails the test.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(a.getPackageName());
		for (ResolveInfo r : a.getPackageManager().queryIntentActivities(main, 0)) {
			// Matched by fully qualified class name against each resolved activity.
			if (r.activityInfo.name.equals(screen.getName())) {
				Intent intent = new Intent(main).setClassName(r.activityInfo.packageName, r.activityInfo.name)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (extras != null) {
					intent.putExtras(extras);
				}
				// setup() takes the activity through create, start and resume and makes it
				// visible.
				ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
				// Lets the screen's bindings, service starts and background loads finish before
				// the caller checks anything.
				settle();
				return c;
			}
		}
		// Reached when no launcher entry matches the class.
		throw new AssertionError(screen.getName() + " has no launcher entry");
	}

	/** Runs what is pending (services, loopers, tasks) until nothing more is due now. */
	static void settle() {
		// Makes sure app and tasks belong to this test before they are read.
		init();
		int quiet = 0;
		// At most 500 rounds; stops early after two quiet rounds in a row, because one round's
		// work may post more work for the next.
		for (int round = 0; round < 500 && quiet < 2; round++) {
			boolean busy = false;
			Intent intent;
			Intent last = null;
			// Drains every intent recorded by startService, in order; bound-only intents are
			// skipped because their binder was already handed over in init().
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				// an intent started and then bound at once is started once
				if (intent != last && bindOnly.stream().noneMatch(intent::filterEquals)) {
					deliver(intent);
				}
				last = intent;
				busy = true;
			}
			// The main looper runs what is due now without moving the clock; delayed messages wait
			// for the tests to move it.
			ShadowLooper.idleMainLooper();
			for (Looper l : ShadowLooper.getAllLoopers()) {
				if (l != Looper.getMainLooper()) {
					try {
						// Other loopers, such as handler threads of services, are idled one after
						// another in the same round.
						shadowOf(l).idle();
					} catch (RuntimeException e) {
						// a looper that has quit
					}
				}
			}
			// Work still running in the pool marks the round busy; the short sleep lets those
			// threads progress before the next round.
			if (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()) {
				busy = true;
				sleep(10);
			}
			// Work posted or started during this round also keeps the loop going.
			busy |= !shadowOf(Looper.getMainLooper()).isIdle() || shadowOf(app).peekNextStartedService() != null;
			quiet = busy ? 0 : quiet + 1;
		}
	}

	/** Settles until the condition holds; fails after 10 s. */
	static void await(BooleanSupplier condition, String what) {
		// Wall-clock deadline, because background threads progress in real time and not on the
		// shadow clock.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			settle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			// Short pause between attempts so background threads can run.
			sleep(20);
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static void deliver(Intent intent) {
		// An implicit intent names no service class and is dropped.
		ComponentName component = intent.getComponent();
		if (component == null) {
			return;
		}
		Class<? extends Service> cls;
		try {
			cls = (Class<? extends Service>) Class.forName(component.getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError("no service " + component.getClassName());
		}
		// Creates the instance on first delivery, as the system would before the first start.
		service(cls);
		ServiceController c = services.get(cls);
		// Flags are always 0; the id rises across all services of the test.
		c.withIntent(intent).startCommand(0, ++startId);
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag, so a caller that checks it still sees it.
			Thread.currentThread().interrupt();
		}
	}
}
