/*
 * Tests the playlist manager service through its LOAD, EXPAND, SAVE and CANCEL intents. Each run
 * builds a fresh service, pauses its worker looper so a CANCEL can be queued behind a command,
 * then runs the worker, delivers the local broadcasts on the main looper and destroys the service.
 * Playlist files are Properties in the app's files directory holding an id, a save time, folder
 * settings and numbered track keys. The current playlist and AudioService.playlists are static, so
 * they are cleared before and after each test, and the status is read back with readStatus.
 */
package com.moe.saib;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import static com.moe.saib.Audioplayer_1607163721_4a512527de_PlaylistManager.getCurrentPlaylist;
import static com.moe.saib.Audioplayer_1607163721_4a512527de_PlaylistManager.isLoading;
import static com.moe.saib.Audioplayer_1607163721_4a512527de_PlaylistManager.isSavingOrExpanding;
import static com.moe.saib.Audioplayer_1607163721_4a512527de_PlaylistManager.newLoadIntent;
import static com.moe.saib.Audioplayer_1607163721_4a512527de_PlaylistManager.readStatus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the playlist manager through its intents as the app does: the service's worker looper is
 * run to the end, then the main looper delivers the local broadcasts to a receiver of the test.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Prefix of the action and broadcast names; extras use the shorter EXTRA prefix instead.
	 */
	private static final String NAME = "com.moe.saib.Audioplayer_1607163721_4a512527de.PlaylistManager.";
	private static final String LOADED = NAME + "broadcast.PLAYLIST_LOADED";
	private static final String NOT_LOADED = NAME + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String SAVED = NAME + "broadcast.PLAYLIST_SAVED";
	private static final String EXPANDED = NAME + "broadcast.PLAYLIST_EXPANDED";
	private static final String ERROR = NAME + "broadcast.ERROR";
	private static final String EXTRA = "com.moe.saib.PlaylistManager.extra.";
	/**
	 * One hour in milliseconds, 3600000.
	 */
	private static final long HOUR = 60 * 60 * 1000;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Broadcasts in arrival order; take checks and clears them all at once.
	 */
	private final List<Intent> received = new ArrayList<Intent>();
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			received.add(intent);
		}
	};

	@Before
	public void setUp()
	{
		// The static current playlist and registry are cleared so one test's playlist is not seen
		// by the next.
		resetStatics();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { LOADED, NOT_LOADED, SAVED, EXPANDED, ERROR })
			filter.addAction(action);
		// An intent that carries categories matches only a filter that has all of them, so the
		// default category is added.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown()
	{
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		resetStatics();
	}

	@Test
	public void loadMakesPlaylistCurrentAndHandsItToAudioService() throws Exception
	{
		// newLoadIntent asks for the default max age of one day
		writePlaylist("talks", System.currentTimeMillis() - HOUR, "a", "b");
		run(newLoadIntent(app, "talks"));

		Intent loaded = take(LOADED).get(0);
		// The broadcast carries the id stored in the file, pl-1.
		assertEquals("pl-1", extra(loaded, "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.FRESH, readStatus(app));
		assertFalse(isLoading(app));
		Playlist current = getCurrentPlaylist();
		// The current playlist is the same object registered in AudioService.playlists under its
		// id.
		assertSame(current, AudioService.playlists.get("pl-1"));
		// Folder, subfolder, extension and codec all come from the file written above.
		assertEquals("audio talks .mp3 mp3", settings(current));
		assertEquals("a|Ta|Da|speech\nb|Tb|Db|speech\n", describe(current.storage));
	}

	@Test
	public void loadReportsMissingNamelessAndStaleFiles() throws Exception
	{
		// No such file gives PLAYLIST_NOT_LOADED with status NOT_FOUND.
		run(newLoadIntent(app, "missing"));
		assertEquals("NOT_FOUND", extra(take(NOT_LOADED).get(0), "STATUS"));

		// An empty file name is an ERROR with status ERROR_LOADING.
		run(intent("LOAD", ""));
		assertEquals("ERROR_LOADING", extra(take(ERROR).get(0), "STATUS"));
		assertEquals(PlaylistStatus.ERROR_LOADING, readStatus(app));

		// Saved 48 hours ago, past the default max age of one day, so the file is STALE and
		// nothing becomes current or is registered.
		writePlaylist("old", System.currentTimeMillis() - 48 * HOUR, "a");
		run(newLoadIntent(app, "old"));
		assertEquals("STALE", extra(take(NOT_LOADED).get(0), "STATUS"));
		assertEquals(PlaylistStatus.STALE, readStatus(app));
		assertNull(getCurrentPlaylist());
		assertTrue(AudioService.playlists.isEmpty());
	}

	@Test
	public void expandAddsTracksToCurrentPlaylistThenSavesIt() throws Exception
	{
		Playlist old = load("a");
		// Expands from the four resource arrays and then saves to a new file named expanded.
		run(expandIntent().putExtra(EXTRA + "FILENAME", "expanded").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

		// EXPANDED comes first, then SAVED, with nothing else in between.
		assertEquals("pl-1", extra(take(EXPANDED, SAVED).get(0), "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.SAVED, readStatus(app));
		assertFalse(isSavingOrExpanding(app));
		Playlist expanded = getCurrentPlaylist();
		assertEquals("pl-1", expanded.id);
		// The tracks are appended to the existing list in place, not to a copy.
		assertSame(old.storage, expanded.storage);
		assertSame(expanded, AudioService.playlists.get("pl-1"));
		// One loaded track followed by the three from the resource arrays.
		assertEquals("a|Ta|Da|speech\n"
			+ "audio/talks/welcome.mp3|Welcome|A short welcome|audio\n"
			+ "audio/talks/first_steps.mp3|First steps|How to begin|audio\n"
			+ "audio/talks/closing.mp3|Closing|A few last words|audio\n", describe(old.storage));
		Properties saved = new Properties();
		saved.load(new InputStreamReader(app.openFileInput("expanded"), StandardCharsets.UTF_8));
		// Four tracks numbered 0 to 3, so track 3 is the last added.
		assertEquals("4", saved.getProperty("tracks"));
		assertEquals("audio/talks/closing.mp3", saved.getProperty("track.3.file"));
	}

	@Test
	public void saveWritesCurrentPlaylistThatLoadsBackWhole() throws Exception
	{
		Playlist original = load("a", "b");
		// Saves the current playlist under a new name.
		run(intent("SAVE", "copy"));
		assertEquals("copy", extra(take(SAVED).get(0), "FILENAME"));
		assertEquals(PlaylistStatus.SAVED, readStatus(app));

		// The original file is two days old: the copy is fresh under the default max age only if
		// the save wrote its own time
		resetStatics();
		// No max age is given, so the default one applies to the copy.
		run(intent("LOAD", "copy"));
		take(LOADED);
		Playlist copy = getCurrentPlaylist();
		// The copy loads back with the same id, settings and tracks as the original.
		assertEquals(original.id, copy.id);
		assertEquals(settings(original), settings(copy));
		assertEquals(describe(original.storage), describe(copy.storage));
	}

	@Test
	public void expandAndSaveFailWithoutPlaylistOrName() throws Exception
	{
		// No current playlist to expand gives ERROR_EXPANDING.
		run(expandIntent());
		assertEquals("ERROR_EXPANDING", extra(take(ERROR).get(0), "STATUS"));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, readStatus(app));

		load("a");
		// A save without a file name gives ERROR_SAVING.
		run(intent("SAVE", null));
		assertEquals("ERROR_SAVING", extra(take(ERROR).get(0), "STATUS"));
		assertEquals(PlaylistStatus.ERROR_SAVING, readStatus(app));
		// Only the file written by load exists, so the failed save wrote nothing.
		assertEquals(Arrays.asList("talks"), Arrays.asList(app.fileList()));
	}

	@Test
	public void cancelStopsLoadAndExpand() throws Exception
	{
		writePlaylist("talks", System.currentTimeMillis(), "a");
		// The CANCEL command is queued behind the load while the worker is paused, and the load
		// reports CANCELLED_LOADING.
		run(newLoadIntent(app, "talks"), true);
		assertEquals("CANCELLED_LOADING", extra(take(ERROR).get(0), "STATUS"));
		assertNull(getCurrentPlaylist());

		Playlist loaded = load("a");
		run(expandIntent(), true);
		Intent error = take(ERROR).get(0);
		// A cancelled expand reports the playlist's id with CANCELLED_EXPANDING.
		assertEquals("CANCELLED_EXPANDING", extra(error, "STATUS"));
		assertEquals("pl-1", extra(error, "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(app));
		assertSame(loaded, getCurrentPlaylist());
		// The current playlist is kept with its one loaded track, none added.
		assertEquals(1, loaded.storage.size());
	}

	private static void resetStatics()
	{
		// Clears the static current playlist and the registry in AudioService.
		Audioplayer_1607163721_4a512527de_PlaylistManager.setCurrentPlaylist(null);
		AudioService.playlists.clear();
	}

	private Intent intent(String action, String filename)
	{
		// The component is set, so the service is named explicitly.
		Intent intent = new Intent(NAME + "action." + action, null, app, Audioplayer_1607163721_4a512527de_PlaylistManager.class);
		// A null name leaves out the FILENAME extra altogether.
		return filename == null ? intent : intent.putExtra(EXTRA + "FILENAME", filename);
	}

	private Intent expandIntent()
	{
		// Expand reads the files, titles, descriptions and track types from four array resources
		// given by id.
		return intent("EXPAND", null).putExtra(EXTRA + "FILES_RES_ID", R.array.audioplayer_1607163721_4a512527de_files)
			.putExtra(EXTRA + "TITLES_RES_ID", R.array.audioplayer_1607163721_4a512527de_titles)
			.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audioplayer_1607163721_4a512527de_descriptions)
			.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audioplayer_1607163721_4a512527de_track_types);
	}

	/**
	 * Writes playlist pl-1, in audio/talks with .mp3 files, with one track per file name.
	 */
	private void writePlaylist(String filename, long savedMillis, String... files) throws Exception
	{
		Properties properties = new Properties();
		properties.setProperty("id", "pl-1");
		// The save time the load compares against its max age.
		properties.setProperty("saved", Long.toString(savedMillis));
		properties.setProperty("fileExtension", ".mp3");
		properties.setProperty("folder", "audio");
		properties.setProperty("subfolder", "talks");
		properties.setProperty("codec", "mp3");
		// The track count sets how many numbered track keys are read back.
		properties.setProperty("tracks", Integer.toString(files.length));
		for (int i = 0; i < files.length; i++)
		{
			properties.setProperty("track." + i + ".file", files[i]);
			properties.setProperty("track." + i + ".title", "T" + files[i]);
			properties.setProperty("track." + i + ".description", "D" + files[i]);
			properties.setProperty("track." + i + ".type", "speech");
		}
		// Written as UTF-8 into a private app file, the same form the test reads back.
		Writer writer = new OutputStreamWriter(app.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8);
		try
		{
			properties.store(writer, null);
		}
		finally
		{
			writer.close();
		}
	}

	/**
	 * Loads a playlist file saved two days ago through the service, with a max age of 0 that turns
	 * the age check off, and gives the current playlist.
	 */
	private Playlist load(String... files) throws Exception
	{
		writePlaylist("talks", System.currentTimeMillis() - 48 * HOUR, files);
		// A max age of 0 lets the two-day-old file load.
		run(intent("LOAD", "talks").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
		take(LOADED);
		return getCurrentPlaylist();
	}

	private void run(Intent intent)
	{
		run(intent, false);
	}

	/**
	 * Starts the service with the intent, and with cancel sends CANCEL while the worker is paused
	 * before it. Then runs all the worker was sent, delivers the broadcasts and stops the service.
	 */
	private void run(Intent intent, boolean cancel)
	{
		// The service is created first, so its worker looper exists before any command is queued.
		ServiceController<Audioplayer_1607163721_4a512527de_PlaylistManager> service = Robolectric.buildService(Audioplayer_1607163721_4a512527de_PlaylistManager.class, intent).create();
		// The worker looper is read from the service's mServiceLooper field by reflection.
		ShadowLooper worker = shadowOf((Looper)ReflectionHelpers.getField(service.get(), "mServiceLooper"));
		// While paused, startCommand only queues the command on the worker without handling it.
		worker.pause();
		service.startCommand(0, 1);
		if (cancel)
			service.withIntent(intent("CANCEL", null)).startCommand(0, 2);
		worker.unPause();
		// Handles every queued command in order.
		worker.idle();
		// The local broadcasts are delivered on the main looper, so they reach received only here.
		shadowOf(Looper.getMainLooper()).idle();
		// Destroyed so each run starts from a new service.
		service.destroy();
	}

	/**
	 * Checks the broadcasts received since the last take, in order, and gives them.
	 */
	private List<Intent> take(String... actions)
	{
		List<String> got = new ArrayList<String>();
		for (Intent intent : received)
			got.add(intent.getAction());
		// The actions must match in order and count; a call with no actions asserts nothing was
		// received.
		assertEquals(Arrays.asList(actions), got);
		// A copy is returned, since received is cleared next.
		List<Intent> taken = new ArrayList<Intent>(received);
		received.clear();
		return taken;
	}

	private static String extra(Intent intent, String name)
	{
		return intent.getStringExtra(EXTRA + name);
	}

	private static String settings(Playlist playlist)
	{
		// Joins folder, subfolder, extension and codec with spaces, so two playlists' settings can
		// be compared as one string.
		return playlist.folder + " " + playlist.subfolder + " " + playlist.fileExtension + " " + playlist.codec;
	}

	private static String describe(List<Playlist.Track> tracks)
	{
		StringBuilder text = new StringBuilder();
		// One line per track: file, title, description and type separated by bars.
		for (Playlist.Track track : tracks)
			text.append(track.file).append('|').append(track.title).append('|').append(track.description).append('|').append(track.type).append('\n');
		return text.toString();
	}
}
