/*
 * Robolectric tests of AudioCacheService, driven through the Audio75005 screen. A loopback HTTP
 * server returns the same bytes for every path. Before each launch a two-track playlist is saved:
 * row 0 is "a.mp3" and row 1 is "page.html". The select helper invokes a row's actions by group
 * number through ServiceHost. Other tests send FileDownloader result broadcasts directly and read
 * the saved cache files back with AudioCacheMap.read.
 */
package com.evretec.golfing.sounds;

import static com.evretec.golfing.sounds.CacheItem.CacheItemStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h720dp")
public class AudioCacheTest {
    /**
     * Prefix of the extra names used in the faked downloader broadcasts and in the load intent.
     */
    private static final String X = "com.evretec.golfing.sounds.extra.";
    /**
     * 4500 bytes; the content only has to be compared back byte for byte.
     */
    private static final byte[] MP3 = "ID3".repeat(1500).getBytes();

    private HttpServer server;
    /**
     * base is the server root; a and page are the two playlist keys built from it.
     */
    private String base, a, page;
    private ServiceHost host;
    private Audio75005 screen;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when base is built.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Only the content type differs between the two tracks, and the tests expect the
            // text/html one to end in ERROR.
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(200, MP3.length);
            exchange.getResponseBody().write(MP3);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        a = base + "a.mp3";
        page = base + "page.html";
        // Saved before launch so the screen lists these two tracks.
        ServiceHost.savePlaylist(new AudioItem(a, "A", null, null), new AudioItem(page, "Page", null, null));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Each call builds a new host, so a second call gives a new service instance that must load
     * the saved cache.
     */
    private void start() {
        host = new ServiceHost();
        screen = host.launch().get();
        cache = host.service(AudioCacheService.class);
    }

    /**
     * Every group in turn is chosen on the same row, each one asserted to be available. host.run
     * then lets the queued work happen, so the choices land together before any of them runs.
     */
    private void select(int row, int... groups) {
        for (int group : groups) {
            assertTrue(ServiceHost.choose(screen, group, row));
        }
        host.run();
    }

    /**
     * Fakes a downloader result for key, using the path the service chose for it and naming the
     * cache file to update.
     */
    private void event(String action, String key, String cacheFile) {
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(
                new Intent("com.evretec.golfing.sounds.FileDownloader.broadcast." + action)
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtra(X + "FROM_URI", key)
                        .putExtra(X + "TO_PATH", cache.getItemPath(key)).putExtra(X + "AUDIO_CACHE_FILENAME", cacheFile));
        host.run();
    }

    @Test
    public void downloadFetchesTheTrackIntoTheCacheFolder() throws Exception {
        start();
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the first try never adds the item at all.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        select(0, 12);
        assertFalse(cache.containsItem(a));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // With the network back, the same choice fetches the file into the cache folder.
        select(0, 12);
        File file = new File(cache.getItemPath(a));
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(MP3, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isItemSaved(a));
        assertEquals(DOWNLOADED, cache.getItem(a).status);
        // the offline try and a cached key leave the foreground and the saved cache as they are
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertTrue(AudioCacheMap.read(host.app, "audio_cache.dat").isCached(a));
        assertTrue(cache.downloadItem(a));
        assertTrue(shadowOf(cache).isForegroundStopped());
        // The text/html track ends as ERROR, is not saved and leaves no file behind.
        select(1, 12);
        assertEquals(ERROR, cache.getItem(page).status);
        assertFalse(cache.isItemSaved(page));
        assertFalse(new File(cache.getItemPath(page)).exists());
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() {
        start();
        // Group 11 downloads and then plays, so the player must use the local file and not stream.
        select(0, 11);
        assertTrue(cache.isItemSaved(a));
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertFalse(player.isStreaming());
        // The private "player" field is read reflectively to check which source the MediaPlayer
        // was given.
        MediaPlayer media = ReflectionHelpers.getField(player, "player");
        assertEquals(DataSource.toDataSource(cache.getItemPath(a)), shadowOf(media).getDataSource());
    }

    @Test
    public void cancelStopsAQueuedDownloadOnly() {
        start();
        // The cancel is chosen before host.run, so it reaches the download while it is still
        // queued. A later download of the same row still succeeds.
        select(0, 12, 13);
        assertEquals(CANCELLED, cache.getItem(a).status);
        assertFalse(cache.isItemSaved(a));
        assertFalse(new File(cache.getItemPath(a)).exists());
        select(0, 12);
        assertTrue(cache.isItemSaved(a));
    }

    @Test
    public void resetReleasesThePlayingTrackAndClearsItsStatus() {
        start();
        select(0, 12);
        // Clicking the row plays the cached track in the soundboard service, not in AudioService.
        screen.onItemClick(0);
        host.run();
        SoundboardService player = host.service(SoundboardService.class);
        assertTrue(player.isPlaying());
        assertFalse(player.isStreaming());
        // Group 18 stops that player and sets the item's status to NONE.
        select(0, 18);
        assertTrue(player.isStopped());
        assertEquals(NONE, cache.getItem(a).status);
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        start();
        select(0, 12);
        File file = new File(cache.getItemPath(a));
        assertTrue(file.exists());
        select(0, 19);
        assertFalse(file.exists());
        assertFalse(cache.isItemSaved(a));
        // After delete the item is READY, so it can be downloaded again.
        assertEquals(READY, cache.getItem(a).status);
    }

    @Test
    public void terminalEventsReleasePendingDownloadsAndTheForeground() throws Exception {
        start();
        String c = base + "c.mp3";
        // The key a is asked for twice; all three keys must then be pending.
        for (String key : new String[] {a, page, c, a}) {
            assertTrue(cache.downloadItem(key));
        }
        assertTrue(cache.isPending(a) && cache.isPending(page) && cache.isPending(c));
        shadowOf(host.app).clearStartedServices();
        ShadowService foreground = shadowOf(cache);
        // This event names "other.dat", and the saved result must land in that file and not in the
        // default one.
        event("DOWNLOADED", a, "other.dat");
        assertFalse(cache.isPending(a));
        assertTrue(cache.isItemSaved(a));
        assertTrue(AudioCacheMap.read(host.app, "other.dat").isCached(a));
        event("ERROR", page, "audio_cache.dat");
        assertFalse(cache.isPending(page));
        assertEquals(ERROR, cache.getItem(page).status);
        // The foreground stays while c is still pending; it stops only once the last pending key
        // ends.
        assertFalse(foreground.isForegroundStopped());
        event("CANCELLED", c, "audio_cache.dat");
        assertFalse(cache.isPending(c));
        assertEquals(CANCELLED, cache.getItem(c).status);
        assertTrue(foreground.isForegroundStopped());
        // The cancelled status is also written to the default cache file.
        assertEquals(CANCELLED, AudioCacheMap.read(host.app, "audio_cache.dat").getStatus(c));
        // A result for a key that was never asked for adds no entry.
        event("DOWNLOADED", base + "other.mp3", "other.dat");
        assertFalse(cache.containsItem(base + "other.mp3"));
    }

    @Test
    public void cacheIsSavedAndLoadedBackOnTheNextStart() throws Exception {
        start();
        select(0, 12);
        String path = cache.getItemPath(a);
        assertTrue(AudioCacheMap.read(host.app, "audio_cache.dat").isCached(a));
        AudioCacheService before = cache;
        // The second start loads the saved map, so the same path comes back.
        start();
        assertNotSame(before, cache);
        assertTrue(cache.isItemSaved(a));
        assertEquals(path, cache.getItemPath(a));

        // a load of another cache file can be asked for again once it is done
        new AudioCacheMap(10, null).write(host.app, "other.dat");
        Intent load = new Intent("com.evretec.golfing.sounds.AudioCache.action.LOAD_CACHE", null, host.app,
                AudioCacheService.class).putExtra(X + "FILENAME", "other.dat");
        // Each round clears the static map entry and asks again; both rounds must refill it.
        for (int i = 0; i < 2; i++) {
            AudioCacheService.putCacheMap("other.dat", null);
            host.app.startService(load);
            host.run();
            assertNotNull(AudioCacheService.getCacheMap("other.dat"));
        }
    }

    @Test
    public void audio75005CacheIsMergedIntoTheCurrentOneAndDeleted() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // k1 is downloaded in current, so current's path stays. k2 exists only in old, so it is
        // added.
        AudioCacheMap current = new AudioCacheMap(10, null), old = new AudioCacheMap(10, null);
        current.setPath("k1", "/current/1");
        current.setCached("k1", true);
        old.setPath("k1", "/old/1");
        old.setPath("k2", "/old/2");
        old.setCached("k2", true);
        current.write(app, "audio_cache.dat");
        old.write(app, "Audio75005_cache.dat");
        start();
        assertEquals("/current/1", cache.getItemPath("k1"));
        assertEquals("/old/2", cache.getItemPath("k2"));
        assertTrue(cache.isItemSaved("k1") && cache.isItemSaved("k2"));
        // The service's map is the one registered statically under "audio_cache.dat", the map
        // SetRingtoneService reads.
        assertSame(cache.cacheMap, AudioCacheService.getCacheMap("audio_cache.dat"));
        assertNull(AudioCacheService.getCacheMap("Audio75005_cache.dat"));
        assertFalse(app.getFileStreamPath("Audio75005_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(app, "Audio75005_cache.dat"));
    }
}
