package app;

import app.adb.DiscoveredService;

/** Holds the record of a discovered device. */
public final class ServiceHolder {

  /**
   * Public and mutable; this class never assigns it, so it stays null until a caller does.
   */
  public DiscoveredService service;
}
