/*
 * Robolectric unit tests of AudioCacheMap. They cover eviction past the entry limit with its
 * removal callback, merging with another map, and the names given to new cache files.
 */
package com.evretec.golfing.sounds;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pastMaxEntriesTheOldestEntryGoesWithItsFile() throws Exception {
        List<String> told = new ArrayList<>();
        // The map holds two entries at most, and the listener records each eviction as "key path
        // success".
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> told.add(key + " " + path + " " + success));
        File file = tmp.newFile("a.mp3"), folder = tmp.newFolder("b");
        new File(folder, "x").createNewFile();
        map.setPath("a", file.getPath());
        map.setCached("a", true);
        map.setPath("b", folder.getPath());
        // Two entries fit the limit, so nothing has been evicted yet.
        assertTrue(told.isEmpty());
        // A third key evicts the oldest entry, "a", and deletes its file.
        map.setStatus("c", CacheItem.CacheItemStatus.QUEUED);
        assertFalse(file.exists());
        assertFalse(map.contains("a"));
        map.setCached("d", true);
        // Evictions are reported in order. The plain file comes back with true, and the folder
        // holding a file comes back with false.
        assertEquals(List.of("a " + file + " true", "b " + folder + " false"), told);
        assertTrue(map.contains("c") && map.contains("d") && !map.contains("b"));
    }

    @Test
    public void mergeAddsMissingEntriesAndTakesOthersOnlyWhereOnlyTheyAreDownloaded() {
        AudioCacheMap mine = new AudioCacheMap(10, null), other = new AudioCacheMap(10, null);
        for (String key : new String[] {"x", "y", "z"}) {
            mine.setPath(key, "mine");
            other.setPath(key, "other");
        }
        other.setPath("w", "other");
        other.setCached("x", true);
        mine.setCached("y", true);
        mine.setCached("z", true);
        other.setCached("z", true);
        // Expected: x takes other's path because only other downloaded it; y keeps mine; z keeps
        // mine because both downloaded it; w, missing in mine, is added.
        mine.merge(other);
        assertEquals("other mine mine other", Stream.of("x", "y", "z", "w").map(mine::getPath).collect(Collectors.joining(" ")));
        assertTrue(mine.isCached("x"));
    }

    @Test
    public void newPathIsAFreshFileInTheCacheFolderWithTheUrisExtension() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        // The dots in the host-side path segment and in the query must not be taken for the
        // extension; only ".mp3" of the last segment counts.
        String uri = "http://host/a.b/song.mp3?v=1.2#t";
        File path = new File(map.newPath(uri));
        assertEquals(new File(map.getDirectory()), path.getParentFile());
        assertTrue(path.getName().endsWith(".mp3"));
        // Each call gives a new name, even for the same uri.
        assertNotEquals(path.getPath(), map.newPath(uri));
        // A last segment without an extension gives a name without any dot.
        assertTrue(new File(map.newPath("http://host/a.b/stream")).getName().indexOf('.') < 0);
    }
}
