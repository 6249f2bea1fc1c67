package app;

import app.discovery.DeviceEntry;

/** Держит запись обнаруженного устройства. */
public final class ServiceHolder {

  /**
   * Public and mutable; this class never assigns it, so it stays null until a caller does.
   */
  public DeviceEntry service;
}
