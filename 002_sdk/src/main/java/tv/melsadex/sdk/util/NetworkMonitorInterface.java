/*
 * Contract for checking whether any connection, or specifically Wi-Fi, is active.
 */
package tv.melsadex.sdk.util;

public interface NetworkMonitorInterface {
    public boolean isNetworkAvailable();
    public boolean isWifiNetworkAvailable();
 }
