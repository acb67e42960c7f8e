package com.pelrara.sametime.cachedresolvemanager;

/**
 * The cached resolve manager of the process: resolves external user names to ids through the
 * server sessions it is given, keeps the answers in a memory cache and syncs it with the
 * persistent cache files.
 */
public class CachedResolveComp extends CachedResolveImpl {

  /**
   * Created eagerly when the class loads; the private constructor keeps it the only instance.
   */
  private static CachedResolveComp s_instance = new CachedResolveComp();

  private CachedResolveComp() {
  }

  public static CachedResolveComp getInstance() {
    return s_instance;
  }
}
