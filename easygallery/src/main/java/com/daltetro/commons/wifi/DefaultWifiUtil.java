package com.daltetro.commons.wifi;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class DefaultWifiUtil implements WifiUtil {
  private static final String TAG = DefaultWifiUtil.class.getSimpleName();

  @Override
  public boolean isWifiOn(Context context) {
    WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    return wifi.isWifiEnabled();
  }

  @Override
  public boolean isConnectedToAccessPoint(Context context) {
    WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    WifiInfo info = wifi.getConnectionInfo();
    String address = info.getBSSID();
    // getBSSID() is null while the device is not associated, so a non-null value counts as
    // connected, whether or not an IP has been assigned.
    return address != null;
  }

  /**
   * Gets all the non-loopback IPv4 addresses from the device and returns either the first IP in the
   * list or null. All implementation details/exception handling are hidden into this method.
   * @return the first IP in the list by Java, or null.
   */
  @Override
  public String getIp() {
    String ipAddress = null;
    try {
      List<String> listOfIps = new ArrayList<String>();
      for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
          .hasMoreElements();) {
        NetworkInterface intf = en.nextElement();
        for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
            .hasMoreElements();) {
          InetAddress inetAddress = enumIpAddr.nextElement();
          // Loopback and IPv6 addresses are skipped, so an offline or IPv6-only device leaves the
          // list empty and null is returned.
          if (!inetAddress.isLoopbackAddress() && !(inetAddress instanceof Inet6Address)) {
            listOfIps.add(inetAddress.getHostAddress());
          }
        }
      }
      Log.d(TAG, "List of IPs: " + listOfIps);
      if (!listOfIps.isEmpty()) {
        // Order follows interface enumeration, so with several active interfaces the first address
        // need not belong to Wi-Fi.
        ipAddress = listOfIps.get(0);
      }
    } catch (SocketException ex) {
      Log.e(TAG, ex.toString());
    }
    return ipAddress;
  }
}
