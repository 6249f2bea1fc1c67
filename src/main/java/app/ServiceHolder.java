package app;

import app.adb.DiscoveredService;

/** Держит запись обнаруженного устройства. */
public final class ServiceHolder {

  /**
   * Public and mutable; this class never assigns it, so it stays null until a caller does.
   */
  public DiscoveredService service;
}
