package tv.melsadex.sdk.adServer.events.utils;

public interface NetworkMonitorInterface {
  
  /**
   * This method checks if the connectivity is available.
   * 
   * @return true if network is available.
   */
  boolean isNetworkAvailable();

  /**
   * True when the active, connected network is Wi-Fi.
   */
  boolean isWifiNetworkAvailable();
  
}
