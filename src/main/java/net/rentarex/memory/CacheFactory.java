/*
 * Returns the single MemoryCache instance as the Cache implementation.
 */
package net.rentarex.memory;

public class CacheFactory {

    public static Cache getCache() {
        return MemoryCache.getInstance();
    }
}
