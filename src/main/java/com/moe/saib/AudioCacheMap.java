package com.moe.saib;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache: a CacheItem per URI, kept in order of use, so that past maxSize cached files
 * the least recently used one is deleted. Saved to and loaded from a file in the app's private
 * files, one item a line, least recently used first.
 */
public class AudioCacheMap {

    /**
     * Stands for "no map set up yet".
     */
    static final AudioCacheMap DEFAULT_MAP = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

    public interface DeleteListener {
        void onDeleted(String fromURI, String path, boolean deleted);
    }

    DeleteListener deleteListener;
    AudioCacheManager.StatusListener statusListener;

    private final int maxSize;
    // Access order: every lookup moves the item to the end.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * The item of the URI, added when missing, marked as changed now.
     */
    private CacheItem edit(String fromURI) {
        CacheItem item = items.get(fromURI);
        if(item == null) {
            item = new CacheItem();
            items.put(fromURI, item);
        }
        item.timestamp = System.currentTimeMillis();
        return item;
    }

    synchronized boolean contains(String fromURI) {
        return items.containsKey(fromURI);
    }

    synchronized boolean isCached(String fromURI) {
        CacheItem item = items.get(fromURI);
        return item != null && item.cached;
    }

    synchronized String getPath(String fromURI) {
        CacheItem item = items.get(fromURI);
        return item != null ? item.path : "";
    }

    synchronized CacheItem getItem(String fromURI) {
        CacheItem item = items.get(fromURI);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The URI whose item has this local path, or "".
     */
    synchronized String getKey(String path) {
        for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if(entry.getValue().path.equals(path)) {
                return entry.getKey();
            }
        }
        return "";
    }

    synchronized void setPath(String fromURI, String path) {
        edit(fromURI).path = path;
    }

    synchronized void setSize(String fromURI, int size) {
        edit(fromURI).size = size;
    }

    void setStatus(String fromURI, CacheItem.Status status) {
        synchronized(this) {
            edit(fromURI).status = status;
        }
        if(statusListener != null) {
            statusListener.onStatusChanged(fromURI, status);
        }
    }

    void setSizeAndStatus(String fromURI, int size, CacheItem.Status status) {
        synchronized(this) {
            edit(fromURI).size = size;
        }
        setStatus(fromURI, status);
    }

    /**
     * Caching one file more than maxSize deletes the least recently used cached file and drops its
     * item; the delete listener hears of each file.
     */
    void setCached(String fromURI, boolean cached) {
        List<String[]> evicted = new ArrayList<String[]>();
        synchronized(this) {
            edit(fromURI).cached = cached;
            int count = 0;
            for(CacheItem item : items.values()) {
                if(item.cached) {
                    count++;
                }
            }
            Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
            while(count > maxSize && it.hasNext()) {
                Map.Entry<String, CacheItem> entry = it.next();
                CacheItem item = entry.getValue();
                if(item.cached && !entry.getKey().equals(fromURI)) {
                    File file = new File(item.path);
                    boolean deleted = file.delete() || !file.exists();
                    if(deleted) {
                        it.remove();
                    }
                    count--;
                    evicted.add(new String[] { entry.getKey(), item.path, Boolean.toString(deleted) });
                }
            }
        }
        for(String[] eviction : evicted) {
            if(deleteListener != null) {
                deleteListener.onDeleted(eviction[0], eviction[1], Boolean.parseBoolean(eviction[2]));
            }
        }
    }

    /**
     * Takes in the items of another map, keeping the newer item where both have the URI.
     */
    void merge(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized(other) {
            entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
        }
        synchronized(this) {
            for(Map.Entry<String, CacheItem> entry : entries) {
                CacheItem theirs = entry.getValue();
                CacheItem mine = items.get(entry.getKey());
                if(mine == null || theirs.timestamp > mine.timestamp) {
                    CacheItem copy = new CacheItem();
                    copy.path = theirs.path;
                    copy.cached = theirs.cached;
                    copy.size = theirs.size;
                    copy.status = theirs.status;
                    copy.timestamp = theirs.timestamp;
                    items.put(entry.getKey(), copy);
                }
            }
        }
    }

    /**
     * The folder on external storage that cached files go to.
     */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.moe.saib/cache/audio").getAbsolutePath();
    }

    /**
     * A path in the cache folder for the URI, named after its hash and its last part.
     */
    String createPath(String fromURI) {
        String name = AudioCacheService.baseName(fromURI).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), String.format("%08x_%s", fromURI.hashCode(), name)).getAbsolutePath();
    }

    /**
     * Reads the items saved in the named file of the app's private files. Throws
     * FileNotFoundException when there is no such file.
     */
    void load(Context context, String filename) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8));
        try {
            synchronized(this) {
                String line;
                while((line = reader.readLine()) != null) {
                    String[] fields = line.split("\t", -1);
                    if(fields.length != 6) {
                        throw new IOException("Bad line in " + filename + ": " + line);
                    }
                    CacheItem item = new CacheItem();
                    item.path = fields[1];
                    item.cached = Boolean.parseBoolean(fields[2]);
                    item.size = Integer.parseInt(fields[3]);
                    item.status = CacheItem.Status.valueOf(fields[4]);
                    item.timestamp = Long.parseLong(fields[5]);
                    items.put(fields[0], item);
                }
            }
        }
        catch(IllegalArgumentException ex) {
            throw new IOException("Bad item in " + filename, ex);
        }
        finally {
            reader.close();
        }
    }

    /**
     * Writes the items to the named file of the app's private files.
     */
    void save(Context context, String filename) throws IOException {
        Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8);
        try {
            synchronized(this) {
                for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    writer.write(entry.getKey() + "\t" + item.path + "\t" + item.cached + "\t" + item.size + "\t"
                            + item.status.name() + "\t" + item.timestamp + "\n");
                }
            }
        }
        finally {
            writer.close();
        }
    }
}
