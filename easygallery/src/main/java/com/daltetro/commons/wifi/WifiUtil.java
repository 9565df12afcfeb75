package com.daltetro.commons.wifi;

import android.content.Context;

/**
 * This class lets you know the state of the Wi-Fi of the device.
 */
public interface WifiUtil {

  public boolean isWifiOn(Context context);

  public boolean isConnectedToAccessPoint(Context context);

  /**
   * The default implementation returns null when no non-loopback IPv4 address exists.
   */
  public String getIp();

}
