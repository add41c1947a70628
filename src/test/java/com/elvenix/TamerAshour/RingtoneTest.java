/*
 * Sets a track as ringtone, notification or alarm sound through each screen's row menu. select
 * builds a menu item whose group picks the sound type and whose id is the row position, and the
 * test then reads RingtoneManager's default URI and the MediaStore row it points at. Setup mounts
 * external storage, grants its write permission and records the service's RINGTONE_SET and ERROR
 * broadcasts. Each test therefore starts allowed and listening, and refusals removes one condition
 * at a time.
 */
package com.elvenix.TamerAshour;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import loopback.LoopbackServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The row menu's groups 1, 2, 3 (set as ringtone, notification or alarm sound) and
 * SetRingtoneService. Write-settings access is granted by default under Robolectric; one
 * test withdraws it.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	/**
	 * Prefix of the service's broadcast actions; RINGTONE_SET and ERROR are appended to it.
	 */
	private static final String SERVICE = "com.elvenix.TamerAshour.SetRingtoneService.";
	/**
	 * JUnit makes a new instance per test, so this list starts empty each time; the receiver
	 * registered in allow appends to it.
	 */
	private final List<String> broadcasts = new ArrayList<>();
	private Application app;

	@Before
	public void allow() {
		app = Host.init();
		// Mounted storage and the granted permission are the defaults that refusals takes away one
		// by one.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
		filter.addAction(SERVICE + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getAction());
			}
		}, filter);
	}

	/** The screen's own playlist item at a position. */
	private static AudioItem item(Activity a, int position) {
		try {
			// Reads the screen's private playlist field so a test can change an item's uri before
			// the copy; it throws AssertionError if the field is missing.
			Field f = a.getClass().getDeclaredField("playlist");
			f.setAccessible(true);
			return ((Playlist) f.get(a)).getItem(position);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static void select(Activity a, int group, int position) {
		// The item id is the row position and the group picks the action, as in the screens' own
		// row menus.
		RoboMenuItem m = new RoboMenuItem(position);
		m.setGroupId(group);
		a.onContextItemSelected(m);
	}

	/** Picks the row's menu entry, lets the service run and returns the default sound of the type. */
	private Uri set(Activity a, int group, int position, int type) {
		select(a, group, position);
		Host.settle();
		// Returns null when no default of that type was set, as
		// failedCopyIsReportedAndChangesNothing expects.
		return RingtoneManager.getActualDefaultRingtoneUri(app, type);
	}

	/** The MediaStore entry has the track's file name, the type's flag and the track's bytes. */
	private void assertStored(Uri uri, String name, String flag, byte[] content) throws IOException {
		// DATA gives the stored file's path so its bytes can be compared with the source.
		String[] columns = {MediaStore.MediaColumns.DISPLAY_NAME, flag, MediaStore.MediaColumns.DATA};
		try (Cursor c = app.getContentResolver().query(uri, columns, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals(name, c.getString(0));
			// The chosen type's flag column reads 1.
			assertEquals(1, c.getInt(1));
			assertArrayEquals(content, Files.readAllBytes(new File(c.getString(2)).toPath()));
		}
	}

	private static byte[] read(InputStream in) throws IOException {
		// try-with-resources closes the stream even when readAllBytes fails.
		try (InputStream s = in) {
			return s.readAllBytes();
		}
	}

	@Test
	public void assetBecomesTheRingtone() throws IOException {
		Audio297070 a = Host.open(Audio297070.class);
		// Group 1 on row 0 sets the bundled asset track1.wav as the ringtone.
		Uri uri = set(a, 1, 0, RingtoneManager.TYPE_RINGTONE);
		assertStored(uri, "track1.wav", MediaStore.Audio.AudioColumns.IS_RINGTONE,
				read(a.getAssets().open("Audio297070/track1.wav")));
		assertEquals(List.of(SERVICE + "RINGTONE_SET"), broadcasts);
		String title = a.getResources().getStringArray(R.array.Audio297070_track_titles)[0];
		assertEquals(a.getString(R.string.ringtone_set, title, a.getString(R.string.ringtone)),
				ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Without write-settings access a confirm first opens the system's settings screen for the
	 * app (result 50); the request goes on once access is granted there.
	 */
	@Test
	public void writeSettingsAccessIsAskedFirst() {
		Audio297070 a = Host.open(Audio297070.class);
		AppOpsManager ops = a.getSystemService(AppOpsManager.class);
		// MODE_ERRORED withdraws write-settings access, so the confirm leads to the settings
		// screen instead of the service.
		ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), a.getPackageName(), AppOpsManager.MODE_ERRORED);
		select(a, 3, 0);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.write_settings_permission_request),
				((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction());
		assertEquals("package:com.elvenix.TamerAshour", asked.intent.getDataString());
		assertEquals(50, asked.requestCode);
		assertTrue(broadcasts.isEmpty());

		ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), a.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// With access now MODE_ALLOWED, the result for the settings request lets the pending alarm
		// request go on.
		shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, null);
		Host.settle();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	/** A web file comes over HTTP, or from the shared cache when it was downloaded. */
	@Test
	public void webFilesBecomeNotificationAndAlarmSounds() throws IOException {
		Audio297072 a = Host.open(Audio297072.class);
		String tagged = LoopbackServer.BASE + "/audio/tagged.wav";
		// Row 2 of 297072 is fetched over HTTP, so the stored bytes must equal a fresh download of
		// tagged.wav.
		Uri notification = set(a, 2, 2, RingtoneManager.TYPE_NOTIFICATION);
		assertStored(notification, "tagged.wav", MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				read(new URL(tagged).openStream()));

		Audio297078 b = Host.open(Audio297078.class);
		String web1 = LoopbackServer.BASE + "/audio/web1.wav";
		// Registers a cache entry for web1.wav holding distinctive text bytes, so matching bytes
		// show the service read the cached copy.
		AudioCacheMap cache = new AudioCacheMap(null);
		String path = cache.createPath(web1);
		byte[] cached = "RIFF cached copy".getBytes(StandardCharsets.US_ASCII);
		Files.write(new File(path).toPath(), cached);
		cache.setPath(web1, path);
		cache.setCached(web1, true);
		AudioCacheService.registerCache("audio_cache.dat", cache);
		Uri alarm = set(b, 3, 1, RingtoneManager.TYPE_ALARM);
		assertStored(alarm, "web1.wav", MediaStore.Audio.AudioColumns.IS_ALARM, cached);
	}

	@Test
	public void failedCopyIsReportedAndChangesNothing() {
		Audio297070 a = Host.open(Audio297070.class);
		// Points row 1 at a URL the copy cannot fetch.
		item(a, 1).uri = LoopbackServer.BASE + "/audio/none.wav";
		assertNull(set(a, 2, 1, RingtoneManager.TYPE_NOTIFICATION));
		assertEquals(List.of(SERVICE + "ERROR"), broadcasts);
		assertEquals(a.getString(R.string.unable_to_set_ringtone, a.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
	}

	/** Each refusal is a long toast (or nothing, for a declined permission); the service never starts. */
	@Test
	public void refusals() {
		Audio297070 a = Host.open(Audio297070.class);
		// Row 2 is a live stream and is refused with a toast.
		select(a, 2, 2);
		assertEquals(a.getString(R.string.unable_to_set_live_stream, a.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());

		// PHONE_TYPE_NONE makes the ringtone request refused.
		shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		select(a, 1, 0);
		assertEquals(a.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		select(a, 3, 0);
		assertEquals(a.getString(R.string.unable_to_set_no_external_storage, a.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		// Storage is remounted so the next check fails only on the permission.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		select(a, 2, 0);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
		// Answers the permission request (code 2) with a denial; no toast is expected for it.
		a.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_DENIED});

		// No service was started, and after settling no broadcast arrived.
		assertNull(shadowOf(app).peekNextStartedService());
		Host.settle();
		assertTrue(broadcasts.isEmpty());
	}
}
