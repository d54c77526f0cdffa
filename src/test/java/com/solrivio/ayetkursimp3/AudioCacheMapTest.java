/*
 * Checks AudioCacheMap's least-recently-used eviction under a capacity given to the constructor,
 * the listener it calls for evicted items, and its merge of another map.
 */
package com.solrivio.ayetkursimp3;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest
{
    @Test
    public void evictsTheLeastRecentlyUsedItemAndDeletesItsCachedFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + path + " " + success));
        File file = new File(map.getItemFile("http://h/a.mp3"));
        file.getParentFile().mkdirs();
        file.createNewFile();
        map.setItemFlag("http://h/a.mp3", true);
        map.setItemSize("b", 1);
        // Reading a.mp3 makes it newer than b, so adding c evicts b; b has no file, and the
        // listener isn't called for it.
        map.isCached("http://h/a.mp3");
        map.setItemSize("c", 1);
        assertFalse(map.containsItem("b"));
        assertTrue(deleted.isEmpty());
        // At capacity 2, d pushes out a.mp3, the older of a.mp3 and c. Its file is deleted, and
        // the listener gets key, path and true.
        map.setItemSize("d", 1);
        assertFalse(map.containsItem("http://h/a.mp3") || file.exists());
        assertEquals(Collections.singletonList("http://h/a.mp3 " + file + " true"), deleted);
    }

    @Test
    public void mergeAddsMissingItemsAndKeepsTheCachedOnes() {
        AudioCacheMap map = new AudioCacheMap(8, null), other = new AudioCacheMap(8, null);
        map.setItemSize("x", 1);
        other.setItemFlag("x", true);
        map.setItemFlag("y", true);
        other.setItemSize("y", 2);
        other.setItemSize("z", 3);
        // x is cached only in other and y only in map, yet both end up cached. y keeps its own
        // size 0 rather than other's 2, and z, missing from map, arrives with size 3.
        map.merge(other);
        assertTrue(map.isCached("x") && map.isCached("y"));
        assertEquals(0, map.getItem("y").size);
        assertEquals(3, map.getItem("z").size);
    }
}
