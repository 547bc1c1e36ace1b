package com.moe.saib;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: the item of the KEY
 * URI is marked cached at PATH in that file's map (the registered one, else the one read from the
 * file), and the file is written. Reports SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.moe.saib.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.moe.saib.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.moe.saib.extra.KEY";
    private static final String EXTRA_PATH = "com.moe.saib.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.enterForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }

        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String fromURI = intent.getStringExtra(EXTRA_KEY);
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if(map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                map.load(this, filename);
            }
            map.setPath(fromURI, intent.getStringExtra(EXTRA_PATH));
            map.setCached(fromURI, true);
            map.setStatus(fromURI, CacheItem.Status.DOWNLOADED);
            map.save(this, filename);
        }
        catch(IOException ex) {
            ex.printStackTrace();
            result = "ERROR";
        }

        AudioCacheLoader.broadcastResult(this, "com.moe.saib.AudioCacheUpdater.broadcast." + result, intent);
    }
}
