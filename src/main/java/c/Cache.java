package c;

/**
 * A cache that can be registered with CacheRegistry.
 */
public interface Cache<K, V> {
}
