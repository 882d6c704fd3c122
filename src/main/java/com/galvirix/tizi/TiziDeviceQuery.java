/*
 * Builds and runs one HTTP request to a device and keeps the result it reads back. Callers get an
 * instance from createQuery or, for the one setter type, createSetterQuery; both turn a Type into
 * query-string arguments, and the constructor turns those arguments into a fixed URL. execute then
 * runs the request on the calling thread and sets status_ and the X-1seg-Result header value. The
 * stringValue and intValue methods read that header value afterwards. The listener is only stored
 * here and handed out by getListener.
 */
package com.galvirix.tizi;

import android.net.Uri;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/*!
 * Small HTTP status query abstraction for devices.
 */
public class TiziDeviceQuery
{
  protected static final String TAG = "tizi query";

  /**
   * Callback that receives a query once it has been processed; nothing in this class calls it.
   */
  public interface Listener
  {
    public void onQueryProcessed(TiziDeviceQuery query);
  }

  public enum Type
  {
    HANDSHAKE,
    GET_FIRMWARE_VERSION,
    GET_BATTERY_LEVEL,
    GET_CHARGING_STATUS,
    GET_SIGNAL_STRENGTH,
    GET_DEVICE_ID,
    GET_INFRASTRUCTURE_MODE,
    GET_AUTOSHUTDOWN_TIMEOUT,
    SET_AUTOSHUTDOWN_TIMEOUT,
    FACTORY_RESET,
  };

  public enum Status
  {
    SCHEDULED,
    IN_PROGRESS,
    SUCCEEDED,
    FAILED,
    TIMED_OUT,
    CANCELLED,
  };

  /**
   * Same as the three-argument form, with no listener.
   */
  public static TiziDeviceQuery createQuery(TiziDevice device, Type type)
  {
    return createQuery(device, type, null);
  }

  /**
   * Throws IllegalArgumentException for SET_AUTOSHUTDOWN_TIMEOUT, because that type needs a value
   * and must come from createSetterQuery.
   */
  public static TiziDeviceQuery createQuery(TiziDevice device, Type type, Listener listener)
  {
    // Special query for the handshake.
    if(type == Type.HANDSHAKE)
      return new TiziDeviceQuery(device, type, null, listener);

    // Every non-handshake type puts exactly two entries into this map: an "op" plus either a
    // "type", "name" or "cmd" entry.
    Map<String, String> arguments = new HashMap<String, String>();
    switch(type)
    {
      // Special requests we take care of manually.
      case HANDSHAKE:
        return null;

      // Status operations.
      case GET_FIRMWARE_VERSION:
        arguments.put("op", "status");
        arguments.put("type", "firmware_version");
        break;
      case GET_BATTERY_LEVEL:
        arguments.put("op", "status");
        arguments.put("type", "battery");
        break;
      case GET_CHARGING_STATUS:
        arguments.put("op", "status");
        arguments.put("type", "charge");
        break;
      case GET_SIGNAL_STRENGTH:
        arguments.put("op", "status");
        arguments.put("type", "signal_quality");
        break;
      case GET_DEVICE_ID:
        arguments.put("op", "status");
        arguments.put("type", "device_id");
        break;

      // Get operations.
      case GET_INFRASTRUCTURE_MODE:
        arguments.put("op", "getparam");
        arguments.put("name", "infra_switch_mode");
        break;
      case GET_AUTOSHUTDOWN_TIMEOUT:
        arguments.put("op", "getparam");
        arguments.put("name", "autoshutdown_timeout");
        break;

      case SET_AUTOSHUTDOWN_TIMEOUT:
        throw new IllegalArgumentException("Setter request needs to be done via 'createSetterQuery'.");

      case FACTORY_RESET:
        arguments.put("op", "sys_admin");
        arguments.put("cmd", "factory_reset");
        break;
    }
    return new TiziDeviceQuery(device, type, arguments, listener);
  }

  public static TiziDeviceQuery createSetterQuery(TiziDevice device, Type type, String parameter)
  {
    return createSetterQuery(device, type, parameter, null);
  }

  /**
   * Only SET_AUTOSHUTDOWN_TIMEOUT is accepted; any other type throws. The parameter becomes the
   * "value" argument.
   */
  public static TiziDeviceQuery createSetterQuery(TiziDevice device, Type type, String parameter, Listener listener)
  {
    Map<String, String> arguments = new HashMap<String, String>();
    switch(type)
    {
      case SET_AUTOSHUTDOWN_TIMEOUT:
        arguments.put("op", "setparam");
        arguments.put("name", "autoshutdown_timeout");
        arguments.put("value", parameter);
        break;

      default:
        throw new IllegalArgumentException("Use 'createQuery' for non-setter queries.");
    }
    return new TiziDeviceQuery(device, type, arguments, listener);
  }

  /**
   * The device must have an address, and it must have a non-empty session ID unless the type is
   * HANDSHAKE.
   */
  TiziDeviceQuery(TiziDevice device, Type type, Map<String, String> arguments, Listener listener)
  {
    assert(device != null);
    assert(type != null);

    // Construct the URL.
    String url;
    if(type == Type.HANDSHAKE)
    {
      // The handshake sends the device model as clientid, URL-encoded because model names can
      // contain spaces.
      url = "http://" + device.getAddress().getHostAddress() + ":" + device.getPort() + "/tvnb?op=handshake&clientid=" + Uri.encode(Build.MODEL);
    }
    else
    {
      String sessionID = device.getSessionID();
      if(sessionID == null || sessionID.length() == 0)
        throw new IllegalArgumentException("Device doesn't have a session!");

      url = "http://" + device.getAddress().getHostAddress() + ":" + device.getPort() + "/tvnb?sessionid=" + sessionID;
      for(Map.Entry<String, String> entry : arguments.entrySet())
        url += "&" + entry.getKey() + "=" + Uri.encode(entry.getValue());
    }

    try
    {
      url_ = new URL(url);
    }
    catch(MalformedURLException exception)
    {
      throw new IllegalArgumentException();
    }

    type_ = type;
    listener_ = listener;
  }

  /**
   * Blocks until the response is read or a timeout fires, so it must not run on the UI thread. The
   * result travels in a header, not in the body.
   */
  public void execute()
  {
    status_ = Status.IN_PROGRESS;
    HttpURLConnection urlConnection;
    try
    {
      urlConnection = (HttpURLConnection)url_.openConnection();
    }
    catch(IOException exception)
    {
      status_ = Status.FAILED;
      return;
    }
    // Each timeout is one second. The connect timeout and the read timeout apply separately.
    urlConnection.setConnectTimeout(1000);
    urlConnection.setReadTimeout(1000);

    // Read the body.
    try
    {
      // The body is read to the end before the headers are examined.
      BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int res;
      while(true)
      {
        res = in.read(buffer);
        if(res == -1)
          break;
        out.write(buffer, 0, res);
      }

      out.toString("UTF8");
    }
    catch(SocketTimeoutException exception)
    {
      // A timeout is the only outcome that skips the header check below.
      status_ = Status.TIMED_OUT;
    }
    catch(IOException exception)
    {
    }
    finally
    {
      urlConnection.disconnect();
    }

    // Check for result header.
    if(status_ != Status.TIMED_OUT)
    {
      // The header value is kept as it arrives, and a missing header marks the query FAILED. The
      // header fields are read after disconnect, from the response that was already received.
      x1segResult_ = urlConnection.getHeaderField("X-1seg-Result");
      if(x1segResult_ == null)
      {
        android.util.Log.w(TAG, "Response for URL " + url_ + " doesn't contain a X-1seg-Result header.");
        status_ = Status.FAILED;
      }
      else
        status_ = Status.SUCCEEDED;
    }
  }

  /**
   * Only changes the status. It does not interrupt a request that is already running.
   */
  public void cancel()
  {
    status_ = Status.CANCELLED;
  }

  public Type getType()
  {
    return type_;
  }

  public Status getStatus()
  {
    return status_;
  }

  public Listener getListener()
  {
    return listener_;
  }

  // Helpers for reading the result.
  public String stringValue()
  {
    return x1segResult_;
  }

  /**
   * Returns 0 when there is no header or when the header is not a decimal integer. For example,
   * "42" gives 42, while "n/a" and null both give 0.
   */
  public int intValue()
  {
    int i = 0;
    if(x1segResult_ != null)
    {
      try
      {
        i = Integer.parseInt(x1segResult_);
      }
      catch(NumberFormatException exception)
      {
      }
    }
    return i;
  }

  private URL url_;
  private Type type_;
  /**
   * Stays null until execute is called.
   */
  private Status status_;
  private Listener listener_;
  private String x1segResult_;
}
