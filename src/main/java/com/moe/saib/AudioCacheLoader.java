package com.moe.saib;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's private files into an AudioCacheMap, registers it with
 * AudioCacheService under the file's name and reports LOADED, FILE_NOT_FOUND or ERROR. The report
 * carries the request's extras, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.moe.saib.extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) {
            return;
        }

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            map.load(this, filename);
            AudioCacheService.registerCacheMap(filename, map);
            result = "LOADED";
        }
        catch(FileNotFoundException ex) {
            result = "FILE_NOT_FOUND";
        }
        catch(IOException ex) {
            ex.printStackTrace();
            result = "ERROR";
        }

        broadcastResult(this, "com.moe.saib.AudioCacheLoader.broadcast." + result, intent);
    }

    /**
     * Sends the result of a request as a local broadcast that carries the request's extras.
     */
    static void broadcastResult(Context context, String action, Intent request) {
        Intent resultIntent = new Intent(action);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(resultIntent);
    }
}
