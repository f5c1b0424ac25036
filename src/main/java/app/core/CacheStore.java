/*
 * Declares a cache keyed by CacheKey that stores Renderable data with headers and a keep-alive
 * time, and reports its total bytes.
 */
package app.core;

import java.util.Map;

public interface CacheStore {

    CacheEntry get(CacheKey key);

    void put(CacheKey key, Renderable data, Map headers, long keepAlive);

    boolean contains(CacheKey key);

    long getTotalBytes();

    void clear();

    void setMaxAge(long newMaxAge);
}
