/*
 * Tests AudioCacheService in Robolectric, driving it by intent as the app does. Each command is
 * sent to one started service instance. The worker services it starts (loader, saver, downloader,
 * updater) are taken off the application's started-service queue and started by the test, so each
 * step runs only when asked. Results come back as local broadcasts gathered by one receiver and
 * taken by action name with await, which idles the main looper until they arrive. Cache files are
 * tab-separated lines in the app's files directory, and downloads are answered by a loopback HTTP
 * server. The last two tests use AudioCacheMap alone for eviction and merge.
 */
package com.moe.saib;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives AudioCacheService as the app does: commands by intent, the services it starts run from
 * their recorded intents, downloads served over loopback, results awaited as its broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of the command actions sent to the service.
     */
    private static final String A = "com.moe.saib.AudioCache.action.";
    /**
     * Prefix of the broadcast actions the service sends; only the names listed in setUp reach the
     * receiver.
     */
    private static final String B = "com.moe.saib.AudioCache.broadcast.";
    /**
     * Prefix of every extra key the service and its workers read or write.
     */
    private static final String X = "com.moe.saib.extra.";
    /**
     * Action of a test-only broadcast wrapped in a PendingIntent, used to see whether a finished
     * download fires the autoplay intent it was given.
     */
    private static final String AUTOPLAY = "com.moe.saib.test.AUTOPLAY";

    private Application app;
    /**
     * Broadcasts in arrival order. await removes the one it returns, so a second await for the
     * same action waits for a new broadcast.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * Controller of the one service under test; send restarts this same instance with each new
     * intent.
     */
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Set by serve and stopped in tearDown when set.
     */
    private HttpServer server;
    /**
     * Raised before every start command, so each command gets a new id as Android would give.
     */
    private int startId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Makes Environment's external storage state read as mounted for code that checks it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter();
        // Any broadcast action not added here never reaches received, and an await on it would
        // time out.
        for(String name : new String[] { "SAVED", "LOADED", "DELETED", "ERROR", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "STATUS_CHANGE" }) {
            filter.addAction(B + name);
        }
        // An intent that carries categories matches only a filter that has all of them, so the
        // default category is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The service is created and given a START command with id 1 before any test runs.
        controller = Robolectric.buildService(AudioCacheService.class, new Intent(A + "START")).create().startCommand(0, ++startId);
        service = controller.get();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager is a static singleton: leave no receiver behind for later tests.
        controller.destroy();
        // LocalBroadcastManager is one instance per application, so the receiver is removed even
        // when a test fails.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        if(server != null) {
            server.stop(0);
        }
    }

    @Test
    public void loadSwitchesToTheFileAndMergeAndDeleteFoldsAnotherFileIn() throws Exception {
        // Both items carry timestamp 5, so the file merged in below wins for any uri it shares
        // with a later timestamp.
        write("c13", item("u1", "/p1", 5), item("u2", "/old", 5));
        load("c13");
        assertEquals("/p1", service.getItemPath("u1"));
        // A file already registered is read again and reported loaded again.
        write("c13b");
        load("c13b");
        load("c13");
        assertEquals("/p1", service.getItemPath("u1"));

        // u2 has timestamp 9 here against 5 loaded, so the merge takes /new; u3 is new and is
        // added; u1 is absent and keeps /p1.
        File other = write("c13m", item("u2", "/new", 9), item("u3", "/p3", 9));
        // The loader is started directly rather than by a service command, with MERGE_AND_DELETE
        // set.
        start(new Intent(app, AudioCacheLoader.class).putExtra(X + "FILENAME", "c13m").putExtra(X + "MERGE_AND_DELETE", true));
        assertEquals("c13m", await("LOADED").getStringExtra(X + "FILENAME"));
        // Polled rather than checked once, since the removal is not tied to the LOADED broadcast;
        // fails after 10 s.
        waitFor(() -> !other.exists());
        assertEquals("/p1", service.getItemPath("u1"));
        assertEquals("/new", service.getItemPath("u2"));
        assertEquals("/p3", service.getItemPath("u3"));
        // The merged file's map is never registered under its own name.
        assertNull(AudioCacheService.getCacheMap("c13m"));
    }

    @Test
    public void loadOfAMissingFileIsAnError() throws Exception {
        send(new Intent(A + "LOAD_CACHE").putExtra(X + "FILENAME", "c13x"));
        // The loader runs on a file that was never written.
        run(AudioCacheLoader.class);
        await("ERROR");
        // Only checks the broadcasts received up to this point.
        assertNull(find("LOADED"));
    }

    @Test
    public void downloadFetchesTheTrackIntoTheCacheThenTheCacheIsSaved() throws Exception {
        // A seeded generator gives the same 100000 bytes on every run, so the file can be compared
        // byte for byte.
        byte[] body = new byte[100000];
        new Random(1).nextBytes(body);
        String uri = serve("audio/mpeg", body);
        write("c14");
        load("c14");
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent(AUTOPLAY), PendingIntent.FLAG_IMMUTABLE);
        send(download(uri).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", autoplay));
        // The item is queued as soon as the command returns, before any downloader runs.
        assertEquals(CacheItem.Status.QUEUED, service.getItem(uri).status);
        String path = service.getItemPath(uri);
        assertTrue(path.startsWith(service.getCacheDirectory() + "/"));

        run(FileDownloader.class);
        assertEquals(path, await("DOWNLOADING").getStringExtra(X + "TO_PATH"));
        assertEquals(path, await("DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isItemCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
        // The application shadow records global broadcasts, which is where a sent broadcast
        // PendingIntent shows up.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> AUTOPLAY.equals(i.getAction())));

        // The last download ended with the cache changed: it is saved to its file.
        assertEquals("c14", run(AudioCacheSaver.class).getStringExtra(X + "FILENAME"));
        assertEquals("c14", await("SAVED").getStringExtra(X + "FILENAME"));
        // Fields are tab-separated: uri, path, cached flag, 0, status, then a timestamp that is
        // left unchecked.
        assertTrue(read("c14").startsWith(uri + "\t" + path + "\ttrue\t0\tDOWNLOADED\t"));
    }

    @Test
    public void anAlreadyCachedUriIsNotDownloaded() throws Exception {
        File track = write("t14.mp3", "x");
        // The cache file lists the existing track as cached with its real path.
        write("c14c", item("http://h/t14.mp3", track.getPath(), 1));
        load("c14c");
        send(download("http://h/t14.mp3"));
        assertEquals(track.getPath(), await("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        // No download started: the request ends at once and its READY status is saved.
        run(AudioCacheSaver.class);
        await("SAVED");
        // The saver was taken by run, so an empty queue shows that no downloader was started.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        // The end of the next real download still saves the changed cache.
        String uri = serve("audio/mpeg", new byte[] { 1 });
        send(download(uri));
        run(FileDownloader.class);
        await("DOWNLOADED");
        run(AudioCacheSaver.class);
        await("SAVED");
        // The new uri's line in the saved file shows the changed cache was written after the real
        // download.
        assertTrue(read("c14c").contains(uri + "\t"));
    }

    @Test
    public void anHtmlAnswerIsAnErrorWithItsMessage() throws Exception {
        // The server answers with an HTML content type instead of audio.
        String uri = serve("text/html; charset=utf-8", "<html></html>".getBytes(StandardCharsets.UTF_8));
        send(download(uri));
        run(FileDownloader.class);
        // The ERROR broadcast's FILE extra carries the offending content type.
        assertTrue(await("ERROR").getStringExtra(X + "FILE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
        assertFalse(service.isItemCached(uri));
        // The partly written file is removed as well as the item marked.
        assertFalse(new File(service.getItemPath(uri)).exists());
    }

    @Test
    public void aBodyShortOfItsLengthIsACancelledDownload() throws Exception {
        // The header promises 1000 bytes but only 10 are written before the exchange closes, so
        // the body ends early.
        String uri = serve("audio/mpeg", new byte[10], 1000);
        send(download(uri));
        run(FileDownloader.class);
        // Polled until the item reaches CANCELLED, failing after 10 s.
        waitFor(() -> service.getItem(uri).status == CacheItem.Status.CANCELLED);
        assertFalse(service.isItemCached(uri));
        assertFalse(new File(service.getItemPath(uri)).exists());
    }

    @Test
    public void saveWritesTheCacheAndOnlyIfChangedSkipsAnUnchangedOne() throws Exception {
        // Setting a status on an unknown uri creates an item with an empty path, which is why the
        // saved line has two tabs in a row.
        service.setItemStatus("u", CacheItem.Status.QUEUED);
        send(new Intent(A + "SAVE_CACHE").putExtra(X + "FILENAME", "c15"));
        run(AudioCacheSaver.class);
        assertEquals("c15", await("SAVED").getStringExtra(X + "FILENAME"));
        assertTrue(read("c15").startsWith("u\t\tfalse\t0\tQUEUED\t"));

        // Nothing changed since the last save, so ONLY_IF_CHANGED starts no saver.
        send(new Intent(A + "SAVE_CACHE").putExtra(X + "FILENAME", "c15").putExtra(X + "ONLY_IF_CHANGED", true));
        assertNull(shadowOf(app).getNextStartedService());

        // A change made while a save runs still counts as unsaved when that save ends.
        send(new Intent(A + "SAVE_CACHE").putExtra(X + "FILENAME", "c15"));
        // The saver is taken but held, so the status change below happens between the save request
        // and the save's run.
        Intent save = next(AudioCacheSaver.class);
        // Puts the status change at a later clock time than the save request.
        Thread.sleep(5);
        service.setItemStatus("u", CacheItem.Status.ERROR);
        start(save);
        await("SAVED");
        // If the change made during the save counted as saved, no saver would start here and next
        // would time out.
        send(new Intent(A + "SAVE_CACHE").putExtra(X + "FILENAME", "c15").putExtra(X + "ONLY_IF_CHANGED", true));
        run(AudioCacheSaver.class);
        await("SAVED");
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyItCannot() throws Exception {
        File track = write("t16.mp3", "x");
        // A folder holding a file is used as an item path so that deleting it fails.
        File folder = new File(app.getFilesDir(), "d16");
        assertTrue(new File(folder, "f").mkdirs());
        File late = write("t16b.mp3", "x");
        write("c16", item("u1", track.getPath(), 1), item("u2", folder.getPath(), 1), item("u3", late.getPath(), 1));
        load("c16");

        send(new Intent(A + "DELETE").putExtra(X + "FROM_URI", "u1"));
        assertEquals("u1", await("DELETED").getStringExtra(X + "FROM_URI"));
        assertFalse(track.exists());
        assertFalse(service.isItemCached("u1"));
        // After a delete the item stays, no longer cached and back to READY.
        assertEquals(CacheItem.Status.READY, service.getItem("u1").status);

        // A folder that is not empty cannot be deleted.
        send(new Intent(A + "DELETE").putExtra(X + "FROM_URI", "u2"));
        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()), await("ERROR").getStringExtra(X + "ERROR_MESSAGE"));
        assertTrue(service.isItemCached("u2"));

        // A delete that ends after the service is gone still resets the item in its cache.
        PausedExecutorService deletes = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(deletes);
        send(new Intent(A + "DELETE").putExtra(X + "FROM_URI", "u3"));
        controller.destroy();
        deletes.runAll();
        assertEquals("u3", await("DELETED").getStringExtra(X + "FROM_URI"));
        // The map is still found by file name after the service is gone, with u3 reset and its
        // file removed.
        assertFalse(late.exists() || AudioCacheService.getCacheMap("c16").isCached("u3"));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFileByTheUpdater() throws Exception {
        String uri = serve("audio/mpeg", new byte[] { 1, 2, 3 });
        write("c17a");
        load("c17a");
        send(download(uri));
        // The downloader is taken but not started until the service has moved to another cache
        // file.
        Intent download = next(FileDownloader.class);
        // The app switches to another cache before the download ends.
        send(new Intent(A + "LOAD_CACHE").putExtra(X + "FILENAME", "c17b"));
        // The loader for c17b is taken off the queue and never run.
        next(AudioCacheLoader.class);

        start(download);
        // The finished download starts an updater that names the cache file the download began
        // under, c17a.
        assertEquals("c17a", run(AudioCacheUpdater.class).getStringExtra(X + "AUDIO_CACHE_FILENAME"));
        assertEquals(uri, await("DOWNLOADED").getStringExtra(X + "FROM_URI"));
        String path = download.getStringExtra(X + "TO_PATH");
        assertTrue(read("c17a").startsWith(uri + "\t" + path + "\ttrue\t0\tDOWNLOADED\t"));
        // The service's current cache no longer holds c17a's items.
        assertFalse(service.isItemCached(uri));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundCallersChangeAndReadItemsAndEachStatusChangeIsBroadcast() throws Exception {
        // onBind returns a ServiceBinder, whose service is cast back so its methods can be called
        // directly.
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
        String uri = "http://h/q.mp3";
        assertTrue(bound.queueDownload(uri));
        Intent change = await("STATUS_CHANGE");
        // queueDownload broadcasts the new QUEUED status with the uri in its FILE extra.
        assertEquals("QUEUED", change.getStringExtra(X + "STATUS"));
        assertEquals(uri, change.getStringExtra(X + "FILE"));
        String path = bound.getItemPath(uri);
        // Queuing starts a downloader whose TO_PATH is the path the item was given.
        assertEquals(path, next(FileDownloader.class).getStringExtra(X + "TO_PATH"));
        // getItemKey maps a path back to its uri.
        assertEquals(uri, bound.getItemKey(path));

        bound.setItemSizeAndStatus(uri, 7, CacheItem.Status.ERROR);
        assertEquals("ERROR", await("STATUS_CHANGE").getStringExtra(X + "STATUS"));
        bound.setItemFlag(uri, true);
        assertTrue(bound.isItemCached(uri));
        assertEquals(7, bound.getItem(uri).size);
        CacheItem none = bound.getItem("http://h/none.mp3");
        // An unknown uri gives a default item: not cached, empty path, READY, and it is not
        // reported as loaded.
        assertTrue(!none.cached && none.path.isEmpty() && none.status == CacheItem.Status.READY);
        assertFalse(bound.isItemLoaded("http://h/none.mp3"));
    }

    @Test
    public void cachingPastTheSizeDeletesTheLeastRecentlyUsedFile() throws Exception {
        List<String> evicted = new ArrayList<String>();
        // A map holding at most two cached items, whose callback records each evicted uri and
        // whether its file was deleted.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, deleted) -> evicted.add(uri + " " + deleted));
        File a = write("a.mp3"), b = write("b.mp3"), c = write("c.mp3");
        // An item that is not cached does not count toward the limit, so it survives all evictions
        // below.
        map.setSize("unCached", 1);
        cache(map, "a", a);
        cache(map, "b", b);
        // Reading a's path makes it the most recently used, so when c brings the cached count to
        // 3, b is the least recent and is evicted with its file deleted.
        map.getPath("a");
        cache(map, "c", c);
        assertEquals(Arrays.asList("b true"), evicted);
        assertFalse(b.exists() || map.contains("b"));
        assertTrue(a.exists() && c.exists() && map.isCached("a") && map.isCached("c") && map.contains("unCached"));

        // A file that cannot be deleted is reported as such, and its item stays.
        File folder = new File(app.getFilesDir(), "d19");
        assertTrue(new File(folder, "f").mkdirs());
        evicted.clear();
        // A limit of one: caching e evicts d, whose folder cannot be deleted, so the callback gets
        // false and d stays cached.
        map = new AudioCacheMap(1, (uri, path, deleted) -> evicted.add(uri + " " + deleted));
        cache(map, "d", folder);
        cache(map, "e", a);
        assertEquals(Arrays.asList("d false"), evicted);
        assertTrue(map.isCached("d"));
    }

    @Test
    public void mergeKeepsTheNewerItem() {
        // A null callback; the cached limit of 10 is not reached here.
        AudioCacheMap mine = new AudioCacheMap(10, null), theirs = new AudioCacheMap(10, null);
        mine.setPath("older", "/mine");
        mine.setPath("newer", "/mine");
        theirs.setPath("older", "/theirs");
        theirs.setPath("newer", "/theirs");
        theirs.setPath("new", "/theirs");
        // Timestamps are set directly on the items to decide each merge.
        mine.getItem("older").timestamp = 2;
        theirs.getItem("older").timestamp = 1;
        mine.getItem("newer").timestamp = 1;
        theirs.getItem("newer").timestamp = 2;
        // Per uri the item with the larger timestamp is kept, and uris only in theirs are added:
        // older keeps mine (2 over 1), newer takes theirs (2 over 1), new comes from theirs.
        mine.merge(theirs);
        assertEquals("/mine", mine.getPath("older"));
        assertEquals("/theirs", mine.getPath("newer"));
        assertEquals("/theirs", mine.getPath("new"));
    }

    /**
     * An item counts as cached only after both its path and its cached flag are set.
     */
    private static void cache(AudioCacheMap map, String uri, File file) {
        map.setPath(uri, file.getPath());
        map.setCached(uri, true);
    }

    /**
     * One cache file line with cached true, 0, DOWNLOADED and the given timestamp.
     */
    private static String item(String uri, String path, long timestamp) {
        return uri + "\t" + path + "\ttrue\t0\tDOWNLOADED\t" + timestamp;
    }

    /**
     * Writes each string as a line in the app's files directory; no strings gives an empty cache
     * file.
     */
    private File write(String name, String... lines) throws IOException {
        File file = app.getFileStreamPath(name);
        Files.write(file.toPath(), Arrays.asList(lines));
        return file;
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(app.getFileStreamPath(name).toPath()), StandardCharsets.UTF_8);
    }

    private String serve(String type, byte[] body) throws IOException {
        return serve(type, body, body.length);
    }

    /**
     * Port 0 lets the system choose a free port. Every path is handled by the root context, and a
     * length above the body's size promises more bytes than are sent.
     */
    private String serve(String type, byte[] body, long length) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
    }

    private static Intent download(String uri) {
        return new Intent(A + "DOWNLOAD").putExtra(X + "FROM_URI", uri);
    }

    private void send(Intent intent) {
        // Sends the command to the same service instance the test already holds.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * Loads a cache file through the service and its loader and checks the LOADED broadcast names
     * it.
     */
    private void load(String name) throws Exception {
        send(new Intent(A + "LOAD_CACHE").putExtra(X + "FILENAME", name));
        run(AudioCacheLoader.class);
        assertEquals(name, await("LOADED").getStringExtra(X + "FILENAME"));
    }

    /** The next service started, which must be of the given type. */
    private Intent next(Class<? extends Service> type) throws InterruptedException {
        // A start may be recorded only after queued work runs, so the main looper is idled until
        // one appears.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent intent = shadowOf(app).getNextStartedService();
        // Fails when the next started service is of another type.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Starts the service the intent names, as Android would. */
    @SuppressWarnings("unchecked")
    private static void start(Intent intent) throws ClassNotFoundException {
        // A new instance of the named service is built each time, always with start id 1.
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /**
     * Takes the next started service of the type, runs it, and gives its intent for checking
     * extras.
     */
    private Intent run(Class<? extends Service> type) throws Exception {
        Intent intent = next(type);
        start(intent);
        return intent;
    }

    /**
     * Gives the first received broadcast with that action without removing it, or null.
     */
    private Intent find(String name) {
        for(Intent intent : received) {
            if((B + name).equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /** Waits for the next broadcast of the service with that name and takes it. */
    private Intent await(String name) throws InterruptedException {
        waitFor(() -> find(name) != null);
        Intent intent = find(name);
        received.remove(intent);
        return intent;
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The looper is idled once before the first check so work already posted is delivered;
        // between checks it sleeps 10 ms.
        long end = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while(!condition.getAsBoolean()) {
            assertTrue("Timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
