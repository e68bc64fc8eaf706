/*
 * Notification kinds passed to handleNotification, mostly failures of discovery, control
 * connection, channel list or DSP.
 */
package com.lordetro.connect.connectframework;

public enum ConnectTypeNotification {
    DiscoveryFailure,
    EstablishControlConnectionFailure,
    LoadChannelListFailure,
    NoControlConnectionAvailable,
    ChannelUpdate,
    SwitchControlConnectionFailure,
    DspFailure;
}
