/*
 * Runs as a foreground IntentService. For each request it looks up the map that AudioCacheService
 * registered under the FILENAME extra and writes it with AudioCacheMap.save. It then broadcasts
 * the outcome, with the request's extras, through AudioCacheLoader.broadcastResult.
 */
package com.moe.saib;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under a file name to that file, and reports SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.moe.saib.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must enter the foreground at once.
     */
    static void enterForeground(Service service) {
        // The notification id is a resource id, and the ongoing flag keeps the notification from
        // being dismissed while the service runs.
        service.startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(service, AudioCacheService.NOTIFICATION_CHANNEL_AUDIO_CACHE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called in onCreate so the service is in the foreground before its first request is
        // handled.
        enterForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) {
            return;
        }

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Starts as ERROR, so both a file name with no registered map and a failed write report
        // ERROR.
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if(map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            }
            catch(IOException ex) {
                ex.printStackTrace();
            }
        }

        AudioCacheLoader.broadcastResult(this, "com.moe.saib.AudioCacheSaver.broadcast." + result, intent);
    }
}
