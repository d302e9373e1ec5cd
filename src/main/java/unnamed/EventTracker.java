/*
 * Decides whether a numbered location should be tracked and, when it should, asks a shared loader
 * to fetch that location's page name. getEventName turns the location into a name, or into the
 * "-meh-" marker when every name or that particular name is listed as a keyword in AppConfig2. The
 * loader is created on first use and reused by track and flush.
 */
package unnamed;

public final class EventTracker
{

  public static boolean track(final EventListener responseListener,
                                    final int location,
                                    final long requestId,
                                    final long workerId)
  {
    String pageName = getEventName(location);
    // Only the marker object returned by getEventName means "do not track"; any other name goes to
    // the loader and track returns true.
    if (pageName != "-meh-") {
      getBackend().load(responseListener, pageName, 0L, workerId);
      return true;
    }
    return false;
  }

  public static String getEventName(int location)
  {
    if (AppConfig2.isAllKeywords()) {
      return "-meh-";
    }
    String pageName = AppUtil.pageName(location);
    if (AppConfig2.isKeyword(pageName)) {
      return "-meh-";
    } else {
      return pageName;
    }
  }

  public static void flush()
  {
    getBackend().clearImage();
  }

  private static AbstractImageLoader getBackend()
  {
    // Built lazily, so nothing is allocated until the first track or flush.
    if (backend == null) {
      backend = new TrackFactory();
    }
    return backend;
  }

  private static AbstractImageLoader backend;
}
