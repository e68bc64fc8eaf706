/*
 * Receiver states; ServiceDiscovery is replayed to the delegate when Wi-Fi returns.
 */
package com.lordetro.connect.connectframework;

public enum ConnectTypeState {
    ServiceDiscovery,
    Disconnected,
    Connected,
    NoNetwork,
    ServiceDenied,
    MDNS
}
