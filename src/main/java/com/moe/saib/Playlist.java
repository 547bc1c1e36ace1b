/*
 * Holds a playlist's id, the settings its tracks are built with and its track list, plus two
 * helpers. PlaylistLoader reads and writes a playlist as a UTF-8 Properties file in the app's
 * private files, and a Playlist is built from it with its own copy of the tracks. PlaylistExpander
 * appends tracks to a given list and builds a new Playlist over that same list, so the playlist
 * that owned the list sees them too. Each helper keeps a volatile state that its track loop checks
 * for CANCELLED before each track.
 */
package com.moe.saib;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A playlist: an id, the settings its tracks are built with, and the track storage. The storage
 * is shared with a playlist expanded from this one, so both see the tracks it adds.
 */
public class Playlist
{
	// Keys of the playlist file
	private static final String KEY_ID = "id";
	/**
	 * Holds the save time in milliseconds as a decimal string; a missing value loads as 0.
	 */
	private static final String KEY_SAVED = "saved";
	private static final String KEY_FILE_EXTENSION = "fileExtension";
	private static final String KEY_FOLDER = "folder";
	private static final String KEY_SUBFOLDER = "subfolder";
	private static final String KEY_CODEC = "codec";
	/**
	 * Holds the track count. Track i is stored under track.i.file, track.i.title,
	 * track.i.description and track.i.type.
	 */
	private static final String KEY_TRACKS = "tracks";

	final String id;
	final List<Track> storage;
	final String fileExtension;
	final String folder;
	final String subfolder;
	final String codec;

	Playlist(PlaylistLoader loader, Context context)
	{
		// Copies the loader's tracks into a new CopyOnWriteArrayList, so later changes to the
		// loader's list don't reach this playlist.
		this(loader.id, new CopyOnWriteArrayList<Track>(loader.tracks), loader.fileExtension, loader.folder, loader.subfolder, loader.codec);
	}

	/**
	 * Keeps the given list without copying it; build() relies on this to share storage.
	 */
	private Playlist(String id, List<Track> storage, String fileExtension, String folder, String subfolder, String codec)
	{
		this.id = id;
		this.storage = storage;
		this.fileExtension = fileExtension;
		this.folder = folder;
		this.subfolder = subfolder;
		this.codec = codec;
	}

	public static final class Track
	{
		final String file;
		final String title;
		final String description;
		final String type;

		Track(String file, String title, String description, String type)
		{
			this.file = file;
			this.title = title;
			this.description = description;
			this.type = type;
		}
	}

	//--------------------------------------------------------------------------------------------------------------------------------
	// Reads a playlist from, and writes it to, a file in the app's private files
	//--------------------------------------------------------------------------------------------------------------------------------

	public static class PlaylistLoader
	{
		enum LoadState
		{
			PENDING,
			RUNNING,
			LOADED,
			CANCELLED,
			FAILED
		}

		/**
		 * Volatile so that a CANCELLED written on another thread is seen by isCancelled inside the
		 * load loop.
		 */
		volatile LoadState state = LoadState.PENDING;

		// When the playlist was saved
		long timestampMillis;

		private String id;
		private String fileExtension = "";
		private String folder = "";
		private String subfolder = "";
		private String codec = "";
		/**
		 * Tracks are appended here, so a second load into the same loader adds the file's tracks
		 * again after the first ones.
		 */
		private final List<Track> tracks = new CopyOnWriteArrayList<Track>();

		PlaylistLoader()
		{
		}

		PlaylistLoader(Playlist playlist)
		{
			id = playlist.id;
			fileExtension = playlist.fileExtension;
			folder = playlist.folder;
			subfolder = playlist.subfolder;
			codec = playlist.codec;
			// Snapshot of the playlist's tracks at this moment, ready for save.
			tracks.addAll(playlist.storage);
		}

		boolean isCancelled()
		{
			return state == LoadState.CANCELLED;
		}

		/**
		 * Throws FileNotFoundException when there is no such file, and IOException when it can't be
		 * read or holds no playlist. A cancel stops reading tracks and leaves the state CANCELLED.
		 */
		void load(Context context, String filename) throws IOException
		{
			// Only PENDING becomes RUNNING. A loader already CANCELLED stays so and reads no
			// tracks.
			if (state == LoadState.PENDING)
				state = LoadState.RUNNING;
			try
			{
				Properties properties = new Properties();
				InputStream in = context.openFileInput(filename);
				try
				{
					properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
				}
				finally
				{
					in.close();
				}

				id = properties.getProperty(KEY_ID);
				// A missing or empty id makes the file count as holding no playlist, and the state
				// ends as FAILED.
				if (id == null || "".equals(id))
					throw new IOException("No playlist id in " + filename);
				timestampMillis = Long.parseLong(properties.getProperty(KEY_SAVED, "0"));
				fileExtension = properties.getProperty(KEY_FILE_EXTENSION, "");
				folder = properties.getProperty(KEY_FOLDER, "");
				subfolder = properties.getProperty(KEY_SUBFOLDER, "");
				codec = properties.getProperty(KEY_CODEC, "");
				int trackCount = Integer.parseInt(properties.getProperty(KEY_TRACKS, "0"));
				for (int i = 0; i < trackCount && !isCancelled(); i++)
				{
					String prefix = "track." + i + ".";
					// A missing track field becomes "", so a sparse or truncated track list never
					// throws here.
					tracks.add(new Track(properties.getProperty(prefix + "file", ""), properties.getProperty(prefix + "title", ""),
										 properties.getProperty(prefix + "description", ""), properties.getProperty(prefix + "type", "")));
				}
			}
			catch (IOException | NumberFormatException e)
			{
				// A cancel wins over failure: a cancelled loader stays CANCELLED even when reading
				// fails.
				if (!isCancelled())
					state = LoadState.FAILED;
				// A NumberFormatException, for example from saved=abc or tracks=x, is wrapped so
				// callers handle a single exception type.
				throw (e instanceof IOException) ? (IOException)e : new IOException("Bad playlist file " + filename, e);
			}
			// A cancelled load returns without an exception, keeping the tracks read so far and
			// the state CANCELLED.
			if (state == LoadState.RUNNING)
				state = LoadState.LOADED;
		}

		/**
		 * Writes the playlist with the time of saving.
		 */
		void save(Context context, String filename) throws IOException
		{
			// Set before writing, so the loader keeps this time even if the write below fails.
			timestampMillis = System.currentTimeMillis();
			Properties properties = new Properties();
			properties.setProperty(KEY_ID, id);
			properties.setProperty(KEY_SAVED, Long.toString(timestampMillis));
			properties.setProperty(KEY_FILE_EXTENSION, fileExtension);
			properties.setProperty(KEY_FOLDER, folder);
			properties.setProperty(KEY_SUBFOLDER, subfolder);
			properties.setProperty(KEY_CODEC, codec);
			// For example, two tracks are written as tracks=2 with keys track.0.* and track.1.*,
			// which the load loop reads back by index.
			properties.setProperty(KEY_TRACKS, Integer.toString(tracks.size()));
			for (int i = 0; i < tracks.size(); i++)
			{
				Track track = tracks.get(i);
				String prefix = "track." + i + ".";
				properties.setProperty(prefix + "file", track.file);
				properties.setProperty(prefix + "title", track.title);
				properties.setProperty(prefix + "description", track.description);
				properties.setProperty(prefix + "type", track.type);
			}

			Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8);
			try
			{
				properties.store(writer, null);
			}
			finally
			{
				writer.close();
			}
		}
	}

	//--------------------------------------------------------------------------------------------------------------------------------
	// Adds tracks to a playlist's storage
	//--------------------------------------------------------------------------------------------------------------------------------

	public static class PlaylistExpander
	{
		enum ExpandState
		{
			PENDING,
			RUNNING,
			EXPANDED,
			CANCELLED
		}

		/**
		 * Volatile so that cancel() from another thread stops a running addTracks loop before its
		 * next track.
		 */
		volatile ExpandState state = ExpandState.PENDING;

		// Settings the added tracks are built with
		String fileExtension = "";
		String folder = "";
		String subfolder = "";
		String codec = "";

		private final String id;
		/**
		 * The caller's list, shared with the playlist it came from; tracks are added to it in
		 * place.
		 */
		private final List<Track> storage;

		PlaylistExpander(String id, List<Track> storage)
		{
			this.id = id;
			this.storage = storage;
		}

		void cancel()
		{
			state = ExpandState.CANCELLED;
		}

		boolean isCancelled()
		{
			return state == ExpandState.CANCELLED;
		}

		/**
		 * Adds one track per file, at folder/subfolder/file plus the file extension. Stops at a
		 * cancel.
		 */
		PlaylistExpander addTracks(String[] files, String[] titles, String[] descs, String[] types)
		{
			if (state == ExpandState.PENDING)
				state = ExpandState.RUNNING;
			StringBuilder prefix = new StringBuilder();
			// Null or empty parts are skipped. For example, folder "music" with subfolder "" gives
			// "music/", and file "a" with extension ".mp3" then gives "music/a.mp3".
			for (String part : new String[] { folder, subfolder })
			{
				if (part != null && !"".equals(part))
					prefix.append(part).append('/');
			}
			String extension = fileExtension != null ? fileExtension : "";
			// titles, descs and types are indexed by the same i, so each must be at least as long
			// as files.
			for (int i = 0; i < files.length && !isCancelled(); i++)
				storage.add(new Track(prefix + files[i] + extension, titles[i], descs[i], types[i]));
			return this;
		}

		/**
		 * The expanded playlist: same id, same track storage.
		 */
		Playlist build()
		{
			// After a cancel the state stays CANCELLED, but a playlist is still built holding the
			// tracks added so far.
			if (state == ExpandState.RUNNING)
				state = ExpandState.EXPANDED;
			return new Playlist(id, storage, fileExtension, folder, subfolder, codec);
		}
	}
}
