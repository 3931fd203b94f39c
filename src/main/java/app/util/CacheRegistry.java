package app.util;

import c.Cache;
import java.util.Vector;

public class CacheRegistry {

  private static CacheRegistry instance = null;

  @SuppressWarnings("rawtypes")
  private Vector<Cache> caches = new Vector<Cache> (29);

  private CacheRegistry () {

  }

  /**
   * @return A singleton instance of the Cache Registry
   */
  public static CacheRegistry getInstance () {
    // Created lazily on the first call.
    if (instance == null) instance = new CacheRegistry ();
    return instance;
  }
  /**
   * Adds a cache to the registry.
   *
   * @param aCache Cache to register.
   */
  @SuppressWarnings("rawtypes")
  public void registerCache (Cache aCache) {
    // Duplicates are not checked, so the same cache can be registered twice.
    caches.add (aCache);
  }


}
