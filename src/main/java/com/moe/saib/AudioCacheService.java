/*
 * Runs an Android service that holds one in-memory audio cache map for the currently selected
 * cache file. It hands loading, saving, downloading and updating to separate services and reacts
 * to their local broadcasts through four inner receivers, which update item status and
 * re-broadcast results to the app. Requests arrive as start commands or as direct calls through
 * the binder. Each download raises an active count that keeps a foreground progress notification
 * up; when the count returns to zero, the map is saved if it changed since the last save. A static
 * registry maps file names to cache maps, so a map can be found by name alone.
 */
package com.moe.saib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that manages the application's audio cache: loading and saving the cache file, and downloading
 * audio files into the cache.
 */
public class AudioCacheService extends Service implements AudioCacheManager {

    // Sizes
    static int getDefaultCacheSize() { return 1024; }

    /**
     * Name of the cache file whose map is in audioCacheMap; switchToCache sets it. Downloader
     * broadcasts are compared with it to tell downloads for this cache from others, download()
     * tags new downloads with it, and save or load commands without a name fall back to it.
     */
    String currentFileName = "";
    /**
     * A file name to load after the running save ends; the saver receiver starts loading it on
     * SAVED, CANCELLED or ERROR and then clears it. startLoading and the loader receiver also
     * clear it when they load that name.
     */
    private String pendingFileName = "";
    /**
     * Set in onCreate; every receiver registration and every broadcast this class builds goes
     * through it, so none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Each receiver below is created and registered in onCreate only while its field is null, and
     * is unregistered and nulled in onDestroy, so a service instance never registers the same
     * receiver twice.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Used to replace the foreground notification with progress updates under the same ID that
     * startForeground used.
     */
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused. Because it is shared, text set by a
     * progress update stays on it until download() resets it to an empty string.
     */
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // Requests
    private String loadingFileName;
    /**
     * Wall-clock millis of the last change to the map, set by markUpdated. needsSave compares it
     * with lastSaveTime.
     */
    private long lastUpdateTime;
    /**
     * Set by markSaved to the time the last successful save started, not the time it finished.
     */
    private long lastSaveTime;
    /**
     * Recorded by startSaving just before the saver service starts, and copied into lastSaveTime
     * when SAVED arrives.
     */
    private long saveStartTime;
    /**
     * Name of the file being saved, or empty. startSaving drops a request for the same name while
     * this is set, and the saver receiver clears it on any of its three outcomes. loadingFileName
     * plays the same role for loads.
     */
    private String savingFileName;
    /**
     * URIs of downloads this service is tracking, either started by download() or reported as
     * DOWNLOADING. It is created on first add and set back to null when the last URI is removed,
     * so isPending treats null as empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of download requests holding the foreground notification. showForeground increments
     * it, finishDownload decrements it and clamps it at zero, and stopForeground runs only when it
     * reaches zero.
     */
    private int activeDownloads;

    /**
     * Static, so it is shared by every instance of this service in the process and survives
     * onDestroy. It is created on the first registration, and a ConcurrentHashMap allows lookups
     * from other threads.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * A null map removes the entry for that name, and a null or empty name is ignored, so no null
     * key or value ever reaches the ConcurrentHashMap. The nested check after creation always
     * holds.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
            // Register the cache map in the static list under its file name.
            if(filename == null || filename.length() <= 0) { return; }

            if(cacheMaps == null) {
                    cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if(cacheMaps != null) {
                    if(map != null) {
                            cacheMaps.put(filename, map);
                    }
                    else {
                            cacheMaps.remove(filename);
                    }
            }
    }

    /**
     * Writes the boolean "notfound_" plus the file name as true into the private preferences file
     * "AudioCacheService". apply() queues the write in the background, and an empty or null name
     * writes nothing.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename == null || filename.length() <= 0) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when nothing
     * is registered under that name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
            if(filename == null || filename.length() <= 0 || cacheMaps == null) {
                return null;
            }

            return cacheMaps.get(filename);
    }

    /**
     * Folds the current map into the map registered for another file, makes that map current under
     * currentFileName, then deletes the other file and drops its registration. It returns true
     * only when a map is registered for that name and the name differs from currentFileName.
     * Example: current "a", loader reports "b" with merge set: the "b" map takes in "a"'s entries,
     * becomes audioCacheMap, is registered as "a", and "b" is deleted and marked not found.
     */
    private boolean mergeCache(String filename) {
            // Merging the current file into itself would delete the current cache file, so that
            // name returns false at once.
            if(filename == null || filename.length() <= 0 || filename.equals(currentFileName)) {
                return false;
            }

            // Look up the cache map registered for this file.
            AudioCacheMap map = getCacheMap(filename);
            if(map != null) {
                    // The caches are merged - all the values in the current cache are added to the
                    // registered cache.
                    // The listeners are moved to this service first, so status changes
                    // made by merge() reach this service's broadcasts.
                    map.deleteListener = deleteListener;
                    map.statusListener = statusListener;
                    // Skips merge when both are the same object, and when no current map exists
                    // (after onDestroy).
                    if(map != audioCacheMap && audioCacheMap != null) {
                            map.merge(audioCacheMap);
                    }
                    audioCacheMap = map;
                    // Re-registers the merged map under the current name, so later saves and
                    // lookups of currentFileName reach it.
                    registerCacheMap(currentFileName, audioCacheMap);

                    // Remove the file once finished
                    File f = getFileStreamPath(filename);
                    String mapPath = f.getAbsolutePath();
                    if(f.exists()) {
                        // Deletion runs on a background task; its result is ignored and this
                        // method returns before it completes.
                        new FileDeleteTask(new FileDeleteTask.Listener() {
                            @Override
                            public void onComplete(boolean successful) {
                                // Nothing to do.
                            }
                        }).execute(mapPath);
                    }
                    markNotFound(this, filename);
                    // Once the registration is dropped, getCacheMap for the merged-away name
                    // returns null, and a later LOADED for it with merge set returns false.
                    if(filename != null && filename.length() > 0) {
                        if(cacheMaps != null) {
                            cacheMaps.remove(filename);
                        }
                    }
                    return true;
            }

            return false;
    }

    /**
     * Receives the loader service's outcomes. A LOADED with the merge flag merges another file
     * into the current cache; a plain LOADED is applied only when it names currentFileName.
     * CANCELLED and errors matter only for the file in loadingFileName, so results for an earlier
     * load are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if("com.moe.saib.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                        String filename = intent.getStringExtra(EXTRA_FILENAME);
                        if(filename != null && filename.length() > 0) {
                                // The extra defaults to false, so a loader broadcast without it is
                                // treated as a normal load.
                                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                                if(mergeAndDelete) {
                                        if(mergeCache(filename)) {
                                                markUpdated();
                                                broadcastLoaded(filename);
                                        }
                                }
                                else {
                                        // Update the cache data.
                                        if(filename.equals(currentFileName)) {
                                                // With applyDates true, the map registered for this
                                                // name takes in the in-memory entries and becomes
                                                // current. If nothing is registered, switchToCache
                                                // instead creates an empty map and asks for another
                                                // load.
                                                switchToCache(filename, true);
                                                if(filename.equals(pendingFileName)) {
                                                        pendingFileName = "";
                                                }

                                                markUpdated();
                                                broadcastLoaded(filename);
                                                // Clearing loadingFileName lets a later startLoading
                                                // of the same name pass its duplicate check.
                                                loadingFileName = "";
                                        }
                                }
                        }
                }
                else if("com.moe.saib.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                        String filename = intent.getStringExtra(EXTRA_FILENAME);
                        // A null name from the intent never matches, so a cancel without a file
                        // name is ignored.
                        if(filename != null && filename.equals(loadingFileName)) {
                                broadcastCancelled(filename);
                                loadingFileName = "";
                        }
                }
                else if("com.moe.saib.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                        String filename = intent.getStringExtra(EXTRA_FILENAME);

                        // In merge mode a missing file is only recorded in preferences; no error
                        // is broadcast and loadingFileName is left alone.
                        if(intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                            // Remember the file as not found in shared preferences.
                            markNotFound(AudioCacheService.this, filename);
                        }
                        else {
                            if(filename != null && filename.equals(loadingFileName)) {
                                broadcastError();
                                loadingFileName = "";
                            }
                        }
                }
                else if("com.moe.saib.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                        String filename = intent.getStringExtra(EXTRA_FILENAME);

                        // An error while loading a file for merging is ignored; only an error for
                        // the file being loaded normally is broadcast.
                        if(!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                            if(filename != null && filename.equals(loadingFileName)) {
                                broadcastError();
                                loadingFileName = "";
                            }
                        }

                }
        }
    }

    /**
     * Increments before startForeground, so each call must be matched by exactly one
     * finishDownload. All downloads share one notification ID, so a new call replaces the shown
     * notification rather than adding another.
     */
    private void showForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Any change stamped here makes needsSave true until a save that started after it completes.
     */
    private void markUpdated() {
            lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * Hands a finished download for another cache file to the AudioCacheUpdater service. It does
     * nothing if the cache file name, URI or path is null or empty.
     */
    private void startUpdater(String audioCacheFilename, String fromURI, String toPath, Intent autoplayIntent) {
            if(audioCacheFilename == null || audioCacheFilename.length() <= 0) {
                    return;
            }
            else if(fromURI == null || fromURI.length() <= 0) {
                    return;
            }
            else if(toPath == null || toPath.length() <= 0) {
                    return;
            }

            Intent updaterIntent = new Intent(
                "com.moe.saib.AudioCacheUpdater.action.SET_DOWNLOADED",
                null,
                getApplicationContext(),
                AudioCacheUpdater.class);

            if(autoplayIntent != null) {
                    // Pass on the extras of the downloader's broadcast.
                    updaterIntent.putExtras(autoplayIntent.getExtras());
            }

            updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFilename);
            updaterIntent.putExtra(EXTRA_KEY, fromURI);
            updaterIntent.putExtra(EXTRA_PATH, toPath);

            // ContextCompat calls startForegroundService on Android O and later and startService
            // below it.
            ContextCompat.startForegroundService(this, updaterIntent);
    }

    /**
     * Does nothing for a null or empty name or a null map, or while a save of the same name is
     * running.
     */
    private void startSaving(String filename, AudioCacheMap map) {
            if(filename != null && filename.length() > 0 && map != null) {
                    if(!filename.equals(savingFileName)) {
                        Intent intent = new Intent(this, AudioCacheSaver.class);
                        // The saver receives only the file name in its intent, so the map is
                        // registered under that name first.
                        registerCacheMap(filename, map);
                        intent.putExtra(EXTRA_FILENAME, filename);
                        savingFileName = filename;
                        // Stamped before the service starts, so a change during the save has a
                        // later time than the save start and keeps needsSave true.
                        saveStartTime = System.currentTimeMillis();
                        ContextCompat.startForegroundService(this, intent);
                    }
            }
    }

    /**
     * The map every item method delegates to. It is null after onDestroy, which is why each
     * delegating method checks for null.
     */
    AudioCacheMap audioCacheMap;
    private AudioCacheMap.DeleteListener deleteListener;
    {
            // The map reports deletions here: on success a DELETED broadcast goes out with the URI
            // and path; otherwise an error broadcast carries the URI and a message formatted from
            // the unable_to_delete_file string with the path.
            deleteListener = new AudioCacheMap.DeleteListener() {
                    @Override
                    public void onDeleted(String fromURI, String path, boolean deleted) {
                            if(deleted) {
                                    broadcastDeleted(fromURI, path);
                            }
                            else {
                                    broadcastErrorMessage(fromURI, getString(R.string.unable_to_delete_file, path));
                            }
                    }
            };

        // This initializer runs before the statusListener field below is initialized, since field
        // initializers run in order, so this map starts without a status listener; onCreate
        // attaches it.
        audioCacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
            // A new binder wrapping this service is returned for each bind.
            return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Receives the saver service's outcomes. Each outcome for the file in savingFileName clears it
     * and starts any pending load; only SAVED also stamps lastSaveTime and re-broadcasts, and
     * outcomes for other names are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if("com.moe.saib.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                        String filename = intent.getStringExtra(EXTRA_FILENAME);
                        if(filename != null && filename.equals(savingFileName)) {
                                // lastSaveTime becomes the time the save started, so a status
                                // change made while it ran still needs a save.
                                markSaved();
                                Intent savedIntent = new Intent();
                                savedIntent.setAction(BROADCAST_SAVED);
                                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                savedIntent.putExtra(EXTRA_FILENAME, filename);
                                // Tells app listeners which file was written; the name is the one
                                // the saver reported.
                                localBroadcastManager.sendBroadcast(savedIntent);
                                savingFileName = "";
                                if(pendingFileName != null && pendingFileName.length() > 0) {
                                        startLoading(pendingFileName);
                                        pendingFileName = "";
                                }
                        }
                }
                else if("com.moe.saib.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                        String filename = intent.getStringExtra(EXTRA_FILENAME);
                        if(filename != null && filename.equals(savingFileName)) {
                                broadcastCancelled(filename);
                                savingFileName = "";
                                if(pendingFileName != null && pendingFileName.length() > 0) {
                                        startLoading(pendingFileName);
                                        pendingFileName = "";
                                }
                        }
                }
                else if("com.moe.saib.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                        String filename = intent.getStringExtra(EXTRA_FILENAME);
                        if(filename != null && filename.equals(savingFileName)) {
                                broadcastError();
                                savingFileName = "";
                                if(pendingFileName != null && pendingFileName.length() > 0) {
                                        startLoading(pendingFileName);
                                        pendingFileName = "";
                                }
                        }
                }
            }
    }

    /**
     * Receives the downloader's events. The cache file name extra is the currentFileName that
     * download() attached, so current is true only for downloads started while this cache was
     * selected. Events for other files are still applied when the URI is in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
                    boolean current = filename != null && filename.equals(currentFileName);

                    if("com.moe.saib.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                            String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                            // A DOWNLOADING event also adds the URI to pendingDownloads, so its
                            // later DOWNLOADED, CANCELLED or ERROR event calls finishDownload.
                            if(fromURI != null && fromURI.length() > 0 && (current || audioCacheMap.contains(fromURI))) {
                                    String path = intent.getStringExtra(EXTRA_TO_PATH);

                                    // Set the item as CacheItem.Status.DOWNLOADING
                                    audioCacheMap.setStatus(fromURI, CacheItem.Status.DOWNLOADING);
                                    addPendingDownload(fromURI);
                                    broadcastDownloading(fromURI, path);
                            }
                    }
                    // This is a plain if, but only one action string can match, so at most one
                    // branch runs.
                    if("com.moe.saib.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                            String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                            if(fromURI != null && fromURI.length() > 0) {
                                    if(current || audioCacheMap.contains(fromURI)) {
                                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                                        // Setting the status makes the map call the service's
                                        // status listener, which stamps the update time and
                                        // broadcasts the new status.
                                        audioCacheMap.setCached(fromURI, true);
                                        audioCacheMap.setStatus(fromURI, CacheItem.Status.DOWNLOADED);
                                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                                        if(autoplay) {
                                                PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                                                if(autoplayIntent != null) {
                                                        // Notify the component listening for the file download to obtain the downloaded
                                                        // file.
                                                        try {
                                                                // Sending a cancelled PendingIntent throws
                                                                // CanceledException; it is caught and ignored so the
                                                                // rest of the completion work still runs.
                                                                autoplayIntent.send();
                                                        }
                                                        catch (PendingIntent.CanceledException ex) {

                                                        }
                                                }
                                        }
                                        // Computed before removePendingDownload, because removal
                                        // makes isPending false. Example: URI pending for a
                                        // non-current file: finished is true, the URI is removed,
                                        // and finishDownload runs once.
                                        boolean finished = current || isPending(fromURI);
                                        removePendingDownload(fromURI);
                                        broadcastDownloaded(fromURI, path);
                                        if(finished) {
                                            finishDownload();
                                        }
                                    }

                                    // Runs even when the URI is not in the current map, so the
                                    // other cache file is still updated through the updater
                                    // service.
                                    if(!current) {
                                        // Downloads for another cache file are recorded through the updater.
                                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                                        startUpdater(filename, fromURI, path, intent);
                                    }
                            }
                    }
                    else if("com.moe.saib.FileDownloader.broadcast.PROGRESS".equals(action)) {
                            String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                            if(fromURI != null && fromURI.length() > 0 && (current || audioCacheMap.contains(fromURI))) {
                                    long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                                    long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                                    String path = intent.getStringExtra(EXTRA_TO_PATH);

                                    String pathName = "";
                                    if(path != null) {
                                        // baseName strips the directory, so "dir/song.mp3" shows
                                        // as "song.mp3".
                                        pathName = baseName(path);
                                    }

                                    // setProgress takes ints, so both byte counts are narrowed. A
                                    // missing total extra defaults to 0, which gives a bar with a
                                    // maximum of 0.
                                    Notification builtNotification = getNotificationBuilder()
                                            .setContentText(pathName)
                                            .setProgress((int) total, (int) progress, false)
                                            .build();

                                    // Update the foreground notification under the same ID.
                                    notificationManager.notify(R.id.audio_download_notification, builtNotification);
                            }
                    }
                    else if("com.moe.saib.FileDownloader.broadcast.CANCELLED".equals(action)) {
                            String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                            if(fromURI != null && fromURI.length() > 0 && (current || audioCacheMap.contains(fromURI))) {
                                    // Status changes even if the download is not tracked; the
                                    // count is released only for current or pending downloads.
                                    audioCacheMap.setStatus(fromURI, CacheItem.Status.CANCELLED);
                                    if(current || isPending(fromURI)) {
                                        removePendingDownload(fromURI);
                                        finishDownload();
                                    }
                            }
                    }
                    else if("com.moe.saib.FileDownloader.broadcast.ERROR".equals(action)) {
                            String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                            if(fromURI != null && fromURI.length() > 0 && (current || audioCacheMap.contains(fromURI))) {
                                    // The downloader's message, when present, is sent under
                                    // EXTRA_FILE; without one, broadcastError sends an empty
                                    // EXTRA_FILE.
                                    audioCacheMap.setStatus(fromURI, CacheItem.Status.ERROR);
                                    String errorMsg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                                    if(errorMsg != null && errorMsg.length() > 0) {
                                            Intent errorIntent = new Intent();
                                            errorIntent.setAction(BROADCAST_ERROR);
                                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                            errorIntent.putExtra(EXTRA_FILE, errorMsg);
                                            localBroadcastManager.sendBroadcast(errorIntent);
                                    }
                                    else {
                                            broadcastError();
                                    }
                                    if(current || isPending(fromURI)) {
                                        removePendingDownload(fromURI);
                                        finishDownload();
                                    }
                            }
                    }

            }
    }

    /**
     * Receives the updater service's outcomes. It reads the URI from EXTRA_KEY, where startUpdater
     * put it, and releases the foreground count only for URIs still in pendingDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    if("com.moe.saib.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                            String fromURI = intent.getStringExtra(EXTRA_KEY);
                            if(fromURI != null && fromURI.length() > 0) {
                                    String path = intent.getStringExtra(EXTRA_PATH);

                                    // Start the autoplay intent, if any.
                                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                                    // The autoplay flag and pending intent arrive here because
                                    // startUpdater copied the downloader broadcast's extras into
                                    // the updater intent.
                                    if(autoplay) {
                                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                                            if(autoplayIntent != null) {
                                                    // Notify the component listening for the file download to obtain the downloaded
                                                    // file.
                                                    try {
                                                            autoplayIntent.send();
                                                    }
                                                    catch(PendingIntent.CanceledException ex) {

                                                    }
                                            }
                                    }

                                    // A DOWNLOADED broadcast goes out in both branches; only a
                                    // still-pending URI also releases the foreground count.
                                    if(isPending(fromURI)) {
                                        removePendingDownload(fromURI);
                                        broadcastDownloaded(fromURI, path);
                                        finishDownload();
                                    }
                                    else {
                                        broadcastDownloaded(fromURI, path);
                                    }
                            }
                    }
                    else if("com.moe.saib.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                            String fromURI = intent.getStringExtra(EXTRA_KEY);
                            // A cancelled or failed update sends no broadcast of its own; it only
                            // releases the count for a pending URI.
                            if(fromURI != null && fromURI.length() > 0 && isPending(fromURI)) {
                                    removePendingDownload(fromURI);
                                    finishDownload();
                            }
                    }
                    else if("com.moe.saib.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                            String fromURI = intent.getStringExtra(EXTRA_KEY);
                            if(fromURI != null && fromURI.length() > 0 && isPending(fromURI)) {
                                    removePendingDownload(fromURI);
                                    finishDownload();
                            }
                    }
            }
    }

    /**
     * Creates the builder once and caches it. It is ongoing, alerts only on first show so progress
     * updates stay silent, and uses the channel that onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder != null) {
            return notificationBuilder;
        }

        notificationBuilder = new NotificationCompat.Builder(
            getApplicationContext(),
            NOTIFICATION_CHANNEL_AUDIO_CACHE)
            .setContentTitle(getString(R.string.status_downloading))
            .setCategory(Notification.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setTicker("")
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setShowWhen(false);

        return notificationBuilder;
    }

    /**
     * Removing an absent URI does nothing. The set is dropped once empty, so addPendingDownload
     * makes a fresh one next time.
     */
    private void removePendingDownload(String fromURI) {
            if(pendingDownloads != null) {
                    pendingDownloads.remove(fromURI);

                    if(pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
            }
    }

    /**
     * Clamping at zero means extra calls cannot drive the count negative. The save check runs
     * before stopForeground(true), which also removes the notification.
     */
    private void finishDownload() {
            activeDownloads--;
            if(activeDownloads <= 0) {
                    activeDownloads = 0;

                    // Check to see if the cache needs to be saved before exiting.
                    saveIfNeeded();

                    // All downloads are complete.
                    stopForeground(true);
            }
    }

    /**
     * Example: updated at 1500, last save started at 1000 gives true; after a save that started at
     * 1600 completes, lastSaveTime is 1600 and this returns false.
     */
    private boolean needsSave() {
            return (lastUpdateTime > lastSaveTime);
    }

    /**
     * ArraySet ignores duplicates, so one URI is tracked at most once however many DOWNLOADING
     * events arrive.
     */
    private void addPendingDownload(String fromURI) {
            if(pendingDownloads == null) {
                    pendingDownloads = new ArraySet<String>();
            }
            pendingDownloads.add(fromURI);
    }

    /**
     * Saves under currentFileName; when that name is empty, startSaving does nothing.
     */
    private void saveIfNeeded() {
            if(needsSave()) {
                    startSaving(currentFileName, audioCacheMap);
            }
    }

    /**
     * Uses the start time, not the current time, so an update stamped while the save ran still
     * counts as unsaved.
     */
    private void markSaved() {
            lastSaveTime = saveStartTime;
    }

    /**
     * Sets up the broadcast manager, the notification channel, the map's listeners and the four
     * receivers. Their order matters: receivers need localBroadcastManager, and the map needs
     * statusListener before any status changes are reported.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only on Android O and later; the low-importance channel is
        // silent, has no badge and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_AUDIO_CACHE,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Initialize the simple audio cache map, if it has not been initialized already.
        if(audioCacheMap == null || audioCacheMap == AudioCacheMap.DEFAULT_MAP) {
            audioCacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // Attaches the status listener that the instance initializer could not set, so status
        // changes stamp the update time and are broadcast.
        audioCacheMap.statusListener = statusListener;

        // Initialize the broadcast receivers, if they are not already initialized.
        IntentFilter filter;
        if(downloaderReceiver == null) {
            filter = new IntentFilter("com.moe.saib.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.moe.saib.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.moe.saib.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.moe.saib.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.moe.saib.FileDownloader.broadcast.ERROR");
            // Every broadcast this class sends carries CATEGORY_DEFAULT; the filters list it so
            // intents carrying it still match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if(saverReceiver == null) {
            filter = new IntentFilter("com.moe.saib.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.moe.saib.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.moe.saib.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // A new saver receiver starts with no save in flight, so a result for an earlier
                // save is ignored.
                savingFileName = "";
            }
        }
        if(loaderReceiver == null) {
            filter = new IntentFilter("com.moe.saib.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.moe.saib.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.moe.saib.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.moe.saib.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise, no load is marked in flight, so the first startLoading of any name
                // passes its duplicate check.
                loadingFileName = "";
            }
        }
        if(updaterReceiver == null) {
            filter = new IntentFilter("com.moe.saib.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.moe.saib.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.moe.saib.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no late result touches the map after it is nulled
        // below.
        if(downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if(loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if(updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Check to see if any changes have been made to the cache, and if so they should be
        // copied to disk.
        saveIfNeeded();

        if(audioCacheMap != null) {
            // The map may outlive this service in the static registry, so its callbacks are cut to
            // stop it calling into a destroyed service.
            audioCacheMap.statusListener = null;
            audioCacheMap.deleteListener = null;
        }

        audioCacheMap = null;
        super.onDestroy();
    }

    /**
     * Called by Android whenever the app's memory is low.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
            // Reads the action without a null check. With START_NOT_STICKY, Android does not
            // restart the service with a null intent after killing it.
            String action = intent.getAction();

            if(action.equals(AudioCacheService.ACTION_START)) {
                    // Nothing to do.
            }
            else if(action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
                String saveFileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // With no name given, the current file is used; if both are empty, startSaving
                // receives an empty name and does nothing.
                if((saveFileName == null || saveFileName.length() == 0)
                        && currentFileName != null && currentFileName.length() > 0) {
                    saveFileName = currentFileName;
                }
                boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
                // With onlyIfChanged set, the save is skipped unless needsSave reports a change
                // since the last save started.
                if(onlyIfChanged && !needsSave()) {
                    // Do nothing.
                }
                else {
                    saveCache(saveFileName);
                }
            }
            else if(action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
                    String loadFileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                    if((loadFileName == null || loadFileName.length() == 0)
                            && currentFileName != null && currentFileName.length() > 0) {
                        loadFileName = currentFileName;
                    }

                    // Switches without merging, then loads. If no map was registered,
                    // switchToCache already started the load, so this startLoading call is ignored
                    // by its duplicate check. An empty name gives a fresh, unregistered map and no
                    // load.
                    switchToCache(loadFileName, false);
                    startLoading(loadFileName);
            }
            else if(action.equals(ACTION_SET_ITEM)) {
                    // Nothing to do.
            }
            else if(action.equals(AudioCacheService.ACTION_DOWNLOAD)) {
                    // Download the item and then cache it in the map and return.
                    String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                    boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

                    // The return value is dropped; results reach callers only through broadcasts.
                    download(fromURI, overwrite, autoplay, autoplayIntent);
            }
            else if(action.equals(AudioCacheService.ACTION_DELETE)) {
                    // Delete existing cache item.
                    String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                    deleteItem(fromURI);
            }

            // START_NOT_STICKY: if the process is killed, the service is not restarted until it is
            // explicitly started again.
            return START_NOT_STICKY;
    }

    /**
     * Called by Android on a task removed (e.g. swipe from the tray)
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes Android call onRebind, not onBind, when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Ensure that unbinding from the service returns true, so rebind will be called
        // next time.
        return true;
    }

    /**
     * Start-command actions matched in onStartCommand. They are private, so intents built in other
     * classes must use the same literal strings.
     */
    private static final String ACTION_START = "com.moe.saib.AudioCache.action.START";
    private static final String ACTION_LOAD_CACHE = "com.moe.saib.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SAVE_CACHE = "com.moe.saib.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_SET_ITEM = "com.moe.saib.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.moe.saib.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.moe.saib.AudioCache.action.DELETE";

    /**
     * Extra keys read from and written to intents exchanged with the loader, saver, downloader and
     * updater services, so those services must use the same literals.
     */
    private static final String EXTRA_FILENAME = "com.moe.saib.extra.FILENAME";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.moe.saib.extra.ONLY_IF_CHANGED";

    /**
     * Actions of the local broadcasts this service sends to app listeners.
     */
    private static final String BROADCAST_SAVED = "com.moe.saib.AudioCache.broadcast.SAVED";
    private static final String BROADCAST_LOADED = "com.moe.saib.AudioCache.broadcast.LOADED";
    private static final String BROADCAST_DELETED = "com.moe.saib.AudioCache.broadcast.DELETED";
    private static final String BROADCAST_CANCELLED = "com.moe.saib.AudioCache.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.moe.saib.AudioCache.broadcast.ERROR";
    private static final String BROADCAST_DOWNLOADING = "com.moe.saib.AudioCache.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "com.moe.saib.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_ALREADY_IN_CACHE = "com.moe.saib.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BROADCAST_STATUS_CHANGE = "com.moe.saib.AudioCache.broadcast.STATUS_CHANGE";

    private static final String EXTRA_FROM_URI = "com.moe.saib.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.moe.saib.extra.TO_PATH";
    private static final String EXTRA_AUTOPLAY = "com.moe.saib.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.moe.saib.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_OVERWRITE = "com.moe.saib.extra.OVERWRITE";
    private static final String EXTRA_ERROR_MESSAGE = "com.moe.saib.extra.ERROR_MESSAGE";
    private static final String EXTRA_FILE = "com.moe.saib.extra.FILE";
    private static final String EXTRA_STATUS = "com.moe.saib.extra.STATUS";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.moe.saib.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.moe.saib.extra.KEY";
    private static final String EXTRA_PATH = "com.moe.saib.extra.PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.moe.saib.extra.ACCEPT_HEADER";
    private static final String EXTRA_TIMESTAMP = "com.moe.saib.extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.moe.saib.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.moe.saib.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.moe.saib.extra.TOTAL_BYTES";
    private static final String EXTRA_MERGE_AND_DELETE = "com.moe.saib.extra.MERGE_AND_DELETE";

    /**
     * Channel ID shared by the channel created in onCreate and the notification builder; they must
     * match for the notification to show on Android O and later.
     */
    static final String NOTIFICATION_CHANNEL_AUDIO_CACHE = "audio_cache";

    /**
     * Saves the current map under the given name whether or not it has changed; startSaving still
     * drops it while a save of the same name is running.
     */
    final void saveCache(String filename) {
        // Start the save operation for the current cache map.
        startSaving(filename, audioCacheMap);
    }

    /**
     * Queues a download that neither overwrites a cached copy nor autoplays.
     */
    public boolean queueDownload(String fromURI) {
            return download(fromURI, false, false, null);
    }

    /**
     * Returns true when the URI is already pending (without touching the count), when a cached
     * file already exists, or when the downloader was started; it returns false when there is no
     * map, the URI is null or empty, or storage is unavailable. Every path past the pending check
     * pairs showForeground with finishDownload, now or when the download ends.
     */
    public boolean download(String fromURI, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
            if(isPending(fromURI)) {
                    return true;
            }

            // Show the download notification.
            Notification builtNotification = getNotificationBuilder()
                .setContentText("")
                .build();

            // Every call that gets past the pending check adds one to activeDownloads; a call that
            // starts no download takes it back with finishDownload before it returns. The content
            // text is reset so a file name from earlier progress is not shown.
            showForeground(builtNotification);

            if(audioCacheMap != null) {
                    if(fromURI != null && fromURI.length() > 0) {
                            // Check to see if the item is already in the cache.
                            if(!overwrite) {
                                    // Only a cached flag plus an existing file counts as a hit; a
                                    // cached flag whose file has gone falls through to a new
                                    // download.
                                    if(audioCacheMap.isCached(fromURI)) {
                                            String path = audioCacheMap.getPath(fromURI);
                                            if(new File(path).exists()) {
                                                    // Set the item as CacheItem.Status.READY
                                                    audioCacheMap.setStatus(fromURI, CacheItem.Status.READY);

                                                    // Broadcast the file's presence in the cache
                                                    broadcastAlreadyInCache(fromURI, path);
                                                    // A cache hit starts no download, so the foreground
                                                    // count taken above is given back at once.
                                                    finishDownload();
                                                    return true;
                                            }
                                    }
                            }

                            // Only when StorageState.isAvailable() returns true is the item queued
                            // and a path assigned; otherwise the method falls through to the
                            // failure path below.
                            if(StorageState.isAvailable()) {
                                    // Set the item as CacheItem.Status.QUEUED
                                    audioCacheMap.setStatus(fromURI, CacheItem.Status.QUEUED);

                                    // Make sure the cache directory exists.
                                    (new File(audioCacheMap.getDirectory())).mkdirs();

                                    // Assign the local path for the item.
                                    String path = audioCacheMap.createPath(fromURI);
                                    audioCacheMap.setPath(fromURI, path);

                                    Intent downloaderIntent = new Intent(this, FileDownloader.class);
                                    downloaderIntent.putExtra(EXTRA_FROM_URI, fromURI);
                                    downloaderIntent.putExtra(EXTRA_TO_PATH, audioCacheMap.getPath(fromURI));
                                    downloaderIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                                    downloaderIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                                    // This tag is what the downloader receiver compares with
                                    // currentFileName; if the user switches caches before the
                                    // download ends, the result goes through the updater.
                                    downloaderIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                                    downloaderIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                                    if(autoplayIntent != null) {
                                            downloaderIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                                    }
                                    // The downloader is always told not to overwrite; the
                                    // overwrite argument only decides whether the cache check
                                    // above is skipped.
                                    downloaderIntent.putExtra(EXTRA_OVERWRITE, false);
                                    ArrayList<String> unacceptableMime = new ArrayList<String>();
                                    // Responses of type text/html are listed as unacceptable to
                                    // the downloader, so an HTML page is not stored as audio.
                                    unacceptableMime.add("text/html");
                                    downloaderIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMime);

                                    // Started with startService, not as a foreground service; this
                                    // service's own foreground notification covers the download.
                                    startService(downloaderIntent);
                                    // The URI stays pending until the downloader reports an
                                    // outcome; that outcome then calls finishDownload.
                                    addPendingDownload(fromURI);
                                    return true;
                            }
                    }
            }

            // Failure path: the foreground count taken earlier is given back.
            finishDownload();
            return false;
    }

    /**
     * False for a null URI or when nothing is tracked.
     */
    final boolean isPending(String fromURI) {
            return pendingDownloads != null && fromURI != null && pendingDownloads.contains(fromURI);
    }

    /**
     * Examples: "a/b/c.mp3" gives "c.mp3"; "x\\y.ogg" gives "y.ogg", since backslashes are checked
     * only when the name has no forward slash; "song" is returned unchanged; a trailing slash
     * gives "".
     */
    static String baseName(String filename) {
        if(filename == null) { return ""; }

        // Return just the trailing portion of a filename
        int i = filename.lastIndexOf('/');
        if(i < 0) {
            i = filename.lastIndexOf('\\');
        }
        if(i >= 0) {
            filename = filename.substring(i + 1);
        }

        return filename;
    }

    /**
     * Empty after onDestroy, when no map is held.
     */
    public String getCacheDirectory() {
        if(audioCacheMap != null) {
            return audioCacheMap.getDirectory();
        }

        return "";
    }

    /**
     * Makes the map for fileName current. With none registered, a fresh empty map replaces the
     * current one without merging, is registered, and a load is started; otherwise the registered
     * map gets the listeners, optionally takes in the current entries, and becomes current.
     * currentFileName is set last, but the same call sets it before any loader broadcast can be
     * handled.
     */
    final void switchToCache(String fileName, boolean applyDates) {
        // Use the cache map registered for this file, if any.
        AudioCacheMap map = getCacheMap(fileName);
        if(map == null) {
            // Create the cache map.
            audioCacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            audioCacheMap.statusListener = statusListener;
            registerCacheMap(fileName, audioCacheMap);
            // registerCacheMap ignores an empty name, so an empty fileName leaves the fresh map
            // unregistered, and startLoading also ignores it.
            startLoading(fileName);
        }
        else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            // Only a completed load passes true. A LOAD_CACHE command passes false, so the
            // in-memory entries are dropped in favour of the registered map.
            if(applyDates) {
                if(audioCacheMap != null && map != audioCacheMap) {
                    map.merge(audioCacheMap);
                }
            }

            audioCacheMap = map;
        }
        currentFileName = fileName;
    }

    /**
     * Ignores null, empty, or the name already loading, so one load per name is in flight at a
     * time. loadingFileName is set before the service starts, and the loader receiver clears it.
     */
    final void startLoading(String fileName) {
        if(fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, fileName);
            loadingFileName = fileName;
            startService(intent);

            // Clear the pending file name if it caused the load.
            if(fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Broadcast that the given file name was loaded
     */
    final void broadcastLoaded(String fileName) {
        // Sent after a normal load of the current file and after a successful merge load.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an error with an empty EXTRA_FILE, naming no particular item.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, this carries the item's URI under EXTRA_FILE and the text under
     * EXTRA_ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String fromURI, String errorMsg) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMsg);
        intent.putExtra(EXTRA_FILE, fromURI);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only for downloader events about the current cache or a URI present in the current map.
     */
    private void broadcastDownloading(String fromURI, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromURI);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromURI);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download() instead of starting a download, with the path of the existing file.
     */
    private void broadcastAlreadyInCache(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromURI);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used both by the map's delete listener and by deleteItem once its background deletion
     * succeeds.
     */
    final void broadcastDeleted(String fromURI, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromURI);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /* Methods of AudioCacheManager, delegating to the audio cache map. */

    private AudioCacheManager.StatusListener statusListener = new AudioCacheManager.StatusListener() {
        // Stamps the update time first, so any status change makes needsSave true and is saved
        // when downloads finish or the service is destroyed. The status is sent by name under
        // EXTRA_STATUS.
        @Override
        public void onStatusChanged(String fileName, CacheItem.Status status) {
            // Broadcast change in cache status.
            markUpdated();

            Intent statusIntent = new Intent();
            statusIntent.setAction(BROADCAST_STATUS_CHANGE);
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra(EXTRA_STATUS, status.name());
            statusIntent.putExtra(EXTRA_FILE, fileName);
            localBroadcastManager.sendBroadcast(statusIntent);

            // If a listener has also been registered, trigger the callback in turn.
            if(listener != null) {
                // The optional second listener is called after the broadcast, when it is set.
                listener.onStatusChanged(fileName, status);
            }
        }
    };

    /**
     * The setters below delegate to the current map and do nothing once onDestroy has nulled it.
     */
    @Override
    public void setItemStatus(String fromURI, CacheItem.Status status) {
        if(audioCacheMap != null) {
            audioCacheMap.setStatus(fromURI, status);
        }
    }

    @Override
    public void setItemFlag(String fromURI, boolean cached) {
        if(audioCacheMap != null) {
            audioCacheMap.setCached(fromURI, cached);
        }
    }

    @Override
    public void setItemSize(String fromURI, int size) {
        if(audioCacheMap != null) {
            audioCacheMap.setSize(fromURI, size);
        }
    }

    @Override
    public void setItemSizeAndStatus(String fromURI, int size, CacheItem.Status status) {
        if(audioCacheMap != null) {
            audioCacheMap.setSizeAndStatus(fromURI, size, status);
        }
    }

    /**
     * Optional extra listener that receives each status change after the broadcast.
     */
    private AudioCacheManager.StatusListener listener;

    /**
     * Returns true when the item was marked cached, even though deletion finishes later and may
     * fail; a failure is reported by broadcast. It returns false when there is no map, the URI is
     * empty, storage is unavailable, or the item is not cached. A cached item with an empty path
     * returns true unchanged.
     */
    @Override
    public boolean deleteItem(String fromURI) {
        if(audioCacheMap != null && fromURI != null && fromURI.length() > 0 && StorageState.isAvailable()) {
            if(audioCacheMap.isCached(fromURI)) {
                String path = audioCacheMap.getPath(fromURI);
                if(path != null && path.length() > 0) {
                    // Delete the cached file, then clear the item's cached flag.
                    if(new File(path).exists()) {
                        // The callback runs after deletion, maybe after onDestroy, so it resets
                        // the item in the map it was found in.
                        final AudioCacheMap map = audioCacheMap;
                        // The task deletes in the background; onComplete resets the item or
                        // broadcasts an error.
                        new FileDeleteTask(new FileDeleteTask.Listener() {
                            @Override
                            public void onComplete(boolean wasDeleted) {
                                if(wasDeleted) {
                                    // Set the status as READY.
                                    map.setCached(fromURI, false);
                                    map.setStatus(fromURI, CacheItem.Status.READY);
                                    broadcastDeleted(fromURI, path);
                                }
                                else {
                                    broadcastErrorMessage(fromURI, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    }
                    else {
                        // The file is already gone; just reset the item.
                        audioCacheMap.setCached(fromURI, false);
                        // No DELETED broadcast is sent on this path; only the status change is
                        // broadcast through the status listener.
                        audioCacheMap.setStatus(fromURI, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * True when the map has an entry for the URI, whether or not its file is cached.
     */
    @Override
    public boolean isItemLoaded(String fromURI) {
        if(audioCacheMap != null) {
            return audioCacheMap.contains(fromURI);
        }

        return false;
    }

    @Override
    public boolean isItemCached(String fromURI) {
        if(audioCacheMap != null) {
            return audioCacheMap.isCached(fromURI);
        }
        return false;
    }

    /**
     * Returns an empty string after onDestroy; otherwise whatever the map holds for the URI.
     */
    @Override
    public String getItemPath(String fromURI) {
        if(audioCacheMap != null) {
            return audioCacheMap.getPath(fromURI);
        }

        return "";
    }

    /**
     * Reverse lookup from a local file path to the URI it was downloaded from.
     */
    @Override
    public String getItemKey(String localPath) {
        if(audioCacheMap != null) {
            return audioCacheMap.getKey(localPath);
        }

        return "";
    }

    /**
     * Returns CacheItem.empty() rather than null after onDestroy.
     */
    @Override
    public CacheItem getItem(String fromURI) {
        if(audioCacheMap != null) {
            return audioCacheMap.getItem(fromURI);
        }

        return CacheItem.empty();
    }
}
