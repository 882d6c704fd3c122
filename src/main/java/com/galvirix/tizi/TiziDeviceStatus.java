/*
 * Keeps a cache of one device's status, settings and levels. The query methods enqueue
 * TiziDeviceQuery objects that carry this object as their listener. When each query is processed,
 * onQueryProcessed stores its header value in the matching field. Listeners are told about a whole
 * group only when the last query of that group is processed: the device ID for basic information,
 * the autoshutdown timeout for settings, and the signal strength for levels.
 */
package com.galvirix.tizi;

import java.util.HashSet;
import java.util.Set;

/*!
 * Higher-level status bookkeeping on top of plain device queries.
 */
public class TiziDeviceStatus implements TiziDeviceQuery.Listener
{
  public interface Listener
  {
    // Any kind of thing that changes relatively rarely.
    public void onBasicInformationUpdated();

    // Level changes.
    public void onLevelsUpdated();

    // Any kind of user-settable setting like autoshutdown that the user can change.
    public void onSettingsUpdated();
  }

  private TiziDevice device_;
  /**
   * A set, so adding the same listener twice has no effect. Notification order is not defined.
   */
  private Set<Listener> listeners_;

  // Information that changes never or rarely.
  private String firmwareVersion_;
  private String deviceID_;

  // User-settable settings.
  private boolean infrastructureMode_;
  /**
   * Starts at 9999, which is the top of the range accepted by setAutoshutdownTimeout.
   */
  private int autoshutdownTimeout_;

  // Levels.
  private int batteryLevel_;
  private int chargingStatus_;
  private int signalStrength_;
  
  /**
   * The fields begin at the defaults set in clearEverything until the queries report back.
   */
  public TiziDeviceStatus(TiziDevice device)
  {
    device_ = device;
    listeners_ = new HashSet<Listener>();
    clearEverything();
  }

  public void addListener(Listener listener)
  {
    listeners_.add(listener);
  }
  
  public void removeListener(Listener listener)
  {
    listeners_.remove(listener);
  }

  public void queryEverything()
  {
    queryBasicInformation();
    querySettings();
    queryLevels();
  }

  public void queryBasicInformation()
  {
    // createQuery throws unless the device has a session, so these methods need a completed
    // handshake first.
    device_.enqueueQuery(TiziDeviceQuery.createQuery(device_, TiziDeviceQuery.Type.GET_FIRMWARE_VERSION, this));
    device_.enqueueQuery(TiziDeviceQuery.createQuery(device_, TiziDeviceQuery.Type.GET_DEVICE_ID, this));
  }

  public void querySettings()
  {
    // Infrastructure mode is enqueued before the autoshutdown timeout, whose reply raises
    // onSettingsUpdated.
    device_.enqueueQuery(TiziDeviceQuery.createQuery(device_, TiziDeviceQuery.Type.GET_INFRASTRUCTURE_MODE, this));
    device_.enqueueQuery(TiziDeviceQuery.createQuery(device_, TiziDeviceQuery.Type.GET_AUTOSHUTDOWN_TIMEOUT, this));
  }

  public void queryLevels()
  {
    device_.enqueueQuery(TiziDeviceQuery.createQuery(device_, TiziDeviceQuery.Type.GET_BATTERY_LEVEL, this));
    device_.enqueueQuery(TiziDeviceQuery.createQuery(device_, TiziDeviceQuery.Type.GET_CHARGING_STATUS, this));
    device_.enqueueQuery(TiziDeviceQuery.createQuery(device_, TiziDeviceQuery.Type.GET_SIGNAL_STRENGTH, this));
  }

  /**
   * Resets every cached value to the defaults a getter returns before any reply arrives.
   */
  void clearEverything()
  {
    // Information that changes extremely rarely.
    firmwareVersion_ = null;
    deviceID_ = null;

    // Level. Defaults.
    batteryLevel_ = 0;
    chargingStatus_ = 0;
    signalStrength_ = 0;

    // User-settable settings. Defaults.
    infrastructureMode_ = false;
    autoshutdownTimeout_ = 9999;
  }

  // Information that changes extremely rarely.
  public String getFirmwareVersion()
  {
    return firmwareVersion_;
  }

  public String getDeviceID()
  {
    return deviceID_;
  }

  // User settings.
  public boolean getInfrastructureMode()
  {
    return infrastructureMode_;
  }

  public int getAutoshutdownTimeout()
  {
    return autoshutdownTimeout_;
  }

  /**
   * The setter query has no listener, so the cache and the settings listeners only change after a
   * later querySettings. Out-of-range values are checked only when assertions are enabled.
   */
  public void setAutoshutdownTimeout(int value)
  {
    assert(value >= 1 && value <= 9999);
    device_.enqueueQuery(TiziDeviceQuery.createSetterQuery(device_, TiziDeviceQuery.Type.SET_AUTOSHUTDOWN_TIMEOUT, String.format("%d", value)));
  }

  // Levels.
  public int getBatteryLevel()
  {
    return batteryLevel_;
  }

  public int getChargingStatus()
  {
    return chargingStatus_;
  }

  public int getSignalStrength()
  {
    return signalStrength_;
  }

  // TiziDeviceQuery.Listener implementation.
  public void onQueryProcessed(TiziDeviceQuery query)
  {
    // The query status is not checked. A query that failed without a header stores null for
    // strings and 0 for numbers.
    switch(query.getType())
    {
      case GET_FIRMWARE_VERSION:
        firmwareVersion_ = query.stringValue();
        break;

      case GET_DEVICE_ID:
        deviceID_ = query.stringValue();
        for(Listener listener : listeners_)
          listener.onBasicInformationUpdated();
        break;

      case GET_INFRASTRUCTURE_MODE:
        // The infrastructure mode is true only for the value "1". A value of "0", an unparsable
        // value or no value gives false.
        infrastructureMode_ = query.intValue() == 1;
        break;

      case GET_AUTOSHUTDOWN_TIMEOUT:
        autoshutdownTimeout_ = query.intValue();
        for(Listener listener : listeners_)
          listener.onSettingsUpdated();
        break;

      case GET_BATTERY_LEVEL:
        batteryLevel_ = query.intValue();
        break;

      case GET_CHARGING_STATUS:
        chargingStatus_ = query.intValue();
        break;

      case GET_SIGNAL_STRENGTH:
        signalStrength_ = query.intValue();
        for(Listener listener : listeners_)
          listener.onLevelsUpdated();
        break;

      default:
        break;
    }
  }
}
