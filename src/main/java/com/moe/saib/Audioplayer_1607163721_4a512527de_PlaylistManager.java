package com.moe.saib;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. Results go
 * out as local broadcasts. Status is also written to shared preferences, so code without a
 * reference to the service can read it through readStatus. CANCEL is caught in onStartCommand on
 * the main thread, because queued intents wait behind the one currently running.
 */
public class Audioplayer_1607163721_4a512527de_PlaylistManager extends IntentService
{
	// Actions
	private static final String ACTION_LOAD = "com.moe.saib.Audioplayer_1607163721_4a512527de.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.moe.saib.Audioplayer_1607163721_4a512527de.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.moe.saib.Audioplayer_1607163721_4a512527de.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.moe.saib.Audioplayer_1607163721_4a512527de.PlaylistManager.action.CANCEL";
	
	// Broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = "com.moe.saib.Audioplayer_1607163721_4a512527de.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.moe.saib.Audioplayer_1607163721_4a512527de.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.moe.saib.Audioplayer_1607163721_4a512527de.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.moe.saib.Audioplayer_1607163721_4a512527de.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.moe.saib.Audioplayer_1607163721_4a512527de.PlaylistManager.broadcast.ERROR";
	
	// Shared preferences
	private static final String PREFS_NAME = "com.moe.saib.Audioplayer_1607163721_4a512527de.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	
	// Extras
	private static final String EXTRA_FILENAME = "com.moe.saib.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.moe.saib.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.moe.saib.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.moe.saib.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.moe.saib.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.moe.saib.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.moe.saib.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.moe.saib.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.moe.saib.PlaylistManager.extra.STATUS";
	
	// Default max age of loaded playlists
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 1 day

	// Broadcast Manager
	private LocalBroadcastManager broadcastManager;

	// Playlist that's currently loaded/expanded (may be null or may be associated with an old operation)
	private static Playlist currentPlaylist;
	
	// Playlist loader and expander objects, if creating the relevant operation
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	// Whether a CANCEL action has been received
	private volatile boolean cancelled;

	// Status of playlist manager
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	//--------------------------------------------------------------------------------------------------------------------------------
	// Pre-defined intents
	//--------------------------------------------------------------------------------------------------------------------------------

	//
	// Build load intent
	//
	static Intent newLoadIntent(Context context, String filename)
	{
		// Set up load intent
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1607163721_4a512527de_PlaylistManager.class);

		// Pass in filename/path and max age of old playlist
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
		
		return loadIntent;
	}

	//--------------------------------------------------------------------------------------------------------------------------------
	// Constructors/destructor
	//--------------------------------------------------------------------------------------------------------------------------------
	
	public Audioplayer_1607163721_4a512527de_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1607163721_4a512527de_PlaylistManager");
	}

   	@Override
	public void onCreate()
	{
   		super.onCreate();
   		
		// Set up broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A save reuses playlistLoader, so its state is left alone while SAVING. Otherwise the save in
	 * progress would be marked cancelled.
	 */
	@Override
	public void onDestroy()
	{
		// Unless saving, cancel a pending or running load operation
		if (status != PlaylistStatus.SAVING)
		{
			// Only PENDING or RUNNING loaders are changed, so a finished or failed loader keeps
			// its final state.
			if (playlistLoader != null && ((playlistLoader.state == Playlist.PlaylistLoader.LoadState.PENDING) ||
											(playlistLoader.state == Playlist.PlaylistLoader.LoadState.RUNNING)))
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		// Cancel a pending or running expand operation
		if (playlistExpander != null && ((playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING) || 
										 (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)))
			playlistExpander.cancel();
		
		super.onDestroy();
	}
	
	//--------------------------------------------------------------------------------------------------------------------------------
	// Load playlist from file on storage into memory  
	//--------------------------------------------------------------------------------------------------------------------------------

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		// Load playlist from file on storage		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null)
			return null;

		try
		{
			// The time is taken before loading, so the time spent reading the file does not count
			// toward the playlist's age.
			long nowMillisecs = System.currentTimeMillis();

			// Load playlist from file on storage
			playlistLoader.load(this, filename);

			// A cancelled or FAILED load returns null without setting a status here.
			// onHandleIntent checks for cancellation itself.
			if (!playlistLoader.isCancelled() && playlistLoader.state != Playlist.PlaylistLoader.LoadState.FAILED)
			{
				// Determine age of playlist
				long ageMillisec = nowMillisecs - playlistLoader.timestampMillis;

				// A negative age (timestamp later than now) also counts as stale. For example,
				// with a max of 86,400,000 ms, a file saved 25 hours ago has an age of 90,000,000
				// ms and is rejected.
				if (maxAgeMillisecs > 0 && (ageMillisec < 0 || ageMillisec > maxAgeMillisecs))
				{
					setStatus(PlaylistStatus.STALE); // Loaded OK, but too old
					return null;
				}

				// Create new playlist in memory from playlist loaded from storage
				Playlist newPlaylist = new Playlist(playlistLoader, this);

				// Hand the playlist to the audio service
				setStatus(PlaylistStatus.FRESH); // Loaded OK
				// Only a playlist that loaded fresh is registered with AudioService.
				AudioService.addPlaylist(newPlaylist);
				return newPlaylist;
			}
			else
			{
				// Not loaded (e.g. cancelled)
				return null;
			}
		}
		catch (FileNotFoundException fnfe)
		{
			// File was not found
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ioe)
		{
			// Error loading
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return null; // Error
	}

	/**
	 * Gives PREFS_NAME plus a dot, for keys namespaced under this manager's preference file name.
	 */
	public static String getPreferencesPrefix()
	{
		return PREFS_NAME + ".";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	//--------------------------------------------------------------------------------------------------------------------------------
	// Status Utilities
	//--------------------------------------------------------------------------------------------------------------------------------

	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			// Values are written by putStatus as name(), so they round-trip. valueOf throws
			// IllegalArgumentException for any other string.
			if (sharedPrefs.contains(PREFS_KEY_STATUS))
				status = PlaylistStatus.valueOf(sharedPrefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus thisStatus = readStatus(context);
		// EXPANDING also counts as loading.
		return (thisStatus == PlaylistStatus.LOADING || thisStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus thisStatus = readStatus(context);
		return (thisStatus == PlaylistStatus.SAVING || thisStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Keeps the volatile field and the stored copy in step. broadcastError reads the field, so
	 * setStatus must run before it.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		putStatus(PREFS_KEY_STATUS, newStatus);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	//--------------------------------------------------------------------------------------------------------------------------------
	// Save playlist from memory onto file on storage 
	//--------------------------------------------------------------------------------------------------------------------------------
	
	private void savePlaylist(Playlist playlistToSave, String filename)
	{
		// Parameter check
		if (playlistToSave == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// SAVING is set before playlistLoader is replaced, so onDestroy does not cancel the save
		// loader.
		setStatus(PlaylistStatus.SAVING);

		// Save playlist
		playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
		if (playlistLoader == null)
			return; // Cannot save
		try
		{
			// Save playlist to file on storage
			playlistLoader.save(this, filename);

			// Saved OK
			setStatus(PlaylistStatus.SAVED);
			// Sent only after SAVED has been committed, so receivers reading the status see SAVED.
			broadcastPlaylistSaved(filename);
			return;
		} 
		catch (IOException ioe)
		{
			// Falls through to the ERROR_SAVING report below.
			ioe.printStackTrace();
		}

		// Error saving
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	//--------------------------------------------------------------------------------------------------------------------------------
	// Broadcast status updates
	//--------------------------------------------------------------------------------------------------------------------------------
	
	private void broadcastPlaylistSaved(String filename)
	{
		// Update any activities/fragments that are interested
		Intent saveIntent = new Intent();
		saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
		saveIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(saveIntent);
	}
	
	private void putStatus(String fieldName, PlaylistStatus value)
	{
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
			if (sharedPrefsEditor != null)
			{
				sharedPrefsEditor.putString(fieldName, value.name());
				// commit() writes synchronously, so the status is stored before any broadcast that
				// follows.
				sharedPrefsEditor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status name. Filename and id are left out when null, so receivers must
	 * allow for missing extras.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// Update activity
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	//--------------------------------------------------------------------------------------------------------------------------------
	// Handle intents sent to this service
	//--------------------------------------------------------------------------------------------------------------------------------

	/*
	 * Note: this method is NOT run on the main thread.  It is therefore run on a worker thread,
	 * so it can perform long-running operations without affecting UI responsiveness.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// The framework may pass null when it restarts the service after its process was killed.
		if (intent == null)
			return;
		
		// Determine current action
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			// Loading playlist from file on storage to memory
			setStatus(PlaylistStatus.LOADING);

			// Get filename/path of playlist from parameters passed in to this service
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// Set max age of old playlist
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
	
			// Load playlist
			final Playlist newPlaylist;
			// A missing or empty filename is reported as ERROR_LOADING before any loader is
			// created.
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			else
			{
				newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
			}
	
			// Check if cancelled
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
				(playlistExpander != null && playlistExpander.isCancelled()))
			{
				// Cancelled
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				// Cancellation wins over a result, even if loadPlaylist already returned a
				// playlist.
				broadcastError(filename, null);
				return;
			}

			// Check for error
			if (newPlaylist == null)
			{
				// Playlist not loaded
				Intent notLoadedIntent = new Intent();
				// The status set by loadPlaylist (for example STALE, NOT_FOUND or ERROR_LOADING)
				// tells receivers why nothing was loaded.
				notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(notLoadedIntent);
				return;
			}

			// Inform any activities that are interested that a playlist has been loaded
			if (newPlaylist != null)
			{
				Intent loadIntent = new Intent();
				loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Set before the broadcast, so receivers can read getCurrentPlaylist() right away.
				currentPlaylist = newPlaylist;
				loadIntent.putExtra(EXTRA_FILENAME, filename);
				loadIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
				broadcastManager.sendBroadcast(loadIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			// Expand playlist (already loaded)
			setStatus(PlaylistStatus.EXPANDING);
	
			// Get current playlist that has already been loaded
			Playlist oldPlaylist = currentPlaylist;
			if (oldPlaylist == null)
			{
				// No playlist to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// The id is captured now so later error broadcasts can name the playlist being
			// expanded.
			String playlistId = oldPlaylist.id;
	
			// Get R-numbers of string arrays for the tracks and descriptions passed in to this service
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			// A missing extra gives 0. It names no resource, and getStringArray throws
			// Resources.NotFoundException for it.
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			// Get saved playlist filename/path (may be null)
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this check. If saving is requested, savePlaylist then reports
			// ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
			// Expand playlist
			final Playlist newPlaylist;
			if (cancelled)
			{
				// Cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				// The error carries the id of the playlist that was to be expanded.
				broadcastError(null, oldPlaylist.id);
				return;
			}
			else
			{
				Resources resources = getResources();
				if (resources == null)
					newPlaylist = null;
				else
				{
					// Create a playlist expander
					playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.storage);
	
					if (playlistExpander == null)
						newPlaylist = null;
					else
					{
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descs = resources.getStringArray(descsResId);
						String[] types = resources.getStringArray(typesResId);

						// Copy settings of the loaded playlist, then expand it
						Playlist.PlaylistExpander expander = playlistExpander;
						// These settings are copied before addTracks runs, so they are in place
						// when the tracks are added.
						expander.fileExtension = oldPlaylist.fileExtension;
						expander.folder = oldPlaylist.folder;
						expander.subfolder = oldPlaylist.subfolder;
						expander.codec = oldPlaylist.codec;
						newPlaylist = expander.addTracks(files, titles, descs, types).build();
					}
				}
			}
	
			// Check if cancelled
			if (playlistExpander != null && playlistExpander.isCancelled())
			{
				// Playlist was loaded, but not expanded
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
	
			// Check for error
			if (newPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			// Inform any activities that are interested in updating their user interfaces to show additional tracks
			setStatus(PlaylistStatus.EXPANDED);
			AudioService.updatePlaylist(newPlaylist);

			if (newPlaylist != null)
			{
				Intent expandedIntent = new Intent();
				expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Replaced before the broadcast. Any save requested after expanding writes
				// newPlaylist, and runs after the EXPANDED broadcast.
				currentPlaylist = newPlaylist;
				expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
				broadcastManager.sendBroadcast(expandedIntent);
			}

			// Save expanded playlist, if requested
			if (saveAfterExpanding)
				savePlaylist(newPlaylist, filename);
		}
		else if (ACTION_SAVE.equals(action))
		{
			// Save playlist
			setStatus(PlaylistStatus.SAVING);
	
			// Get saved filename/path (may be null)
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// Save current playlist
			if (currentPlaylist == null || filename == null || "".equals(filename))
			{
				// No playlist: error
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
			else
			{
				// Save playlist (broadcast message if OK)
				savePlaylist(currentPlaylist, filename);
			}
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Handled in onStartCommand()
		}
	}

	/**
	 * Runs on the main thread for every start. Intercepting CANCEL here lets it act on a running
	 * operation at once. super still queues the intent, where it reaches the empty CANCEL branch.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Check for a CANCEL action
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// Cancel any action currently running (this gets called on the main/UI thread)
				cancelled = true;
				
				// Set without checking state, unlike onDestroy.
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();

				// Stopping ends the worker looper, so queued intents that have not started are
				// dropped.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
