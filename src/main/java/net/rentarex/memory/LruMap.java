/*
 * String map that removes its eldest entry when a put raises the size to 101, leaving 100.
 */
package net.rentarex.memory;

import java.util.LinkedHashMap;
import java.util.Map;

public class LruMap extends LinkedHashMap<String, String> {
    public final MemoryCache owner;

    public LruMap(MemoryCache owner) {
        // The default constructor keeps insertion order, so reading a key does not move it.
        super();
        this.owner = owner;
    }

    @Override
    public boolean removeEldestEntry(Map.Entry<String, String> eldest) {
        return size() > 100;
    }
}
