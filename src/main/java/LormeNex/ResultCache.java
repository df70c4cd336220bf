/*
 * Keeps a shared static table and an enabled flag; clear empties the table while holding its lock.
 */
package LormeNex;

import java.util.Hashtable;

class ResultCache extends CacheBase
{
  public static boolean enabled = false;
  private static final Hashtable cache = new Hashtable();

  public static void clear()
  {
    synchronized (cache) {
      cache.clear();
    }
  }
}
