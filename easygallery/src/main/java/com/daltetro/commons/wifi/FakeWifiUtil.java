package com.daltetro.commons.wifi;

import android.content.Context;

/**
 * A fake implementation of {@link WifiUtil} that always reports Wi-Fi as on and connected, with a
 * fixed IP.
 */
public class FakeWifiUtil implements WifiUtil {
  
  @Override
  public boolean isWifiOn(Context context) {
    return true;
  }
  
  @Override
  public boolean isConnectedToAccessPoint(Context context) {
    return true;
  }
  
  @Override
  public String getIp() {
    // Constant private-range address; never null, unlike the real lookup.
    return "192.168.111.111";
  }
}
