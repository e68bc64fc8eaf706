/*
 * Playback states; ConnectReceiver releases its locks only on Stopped.
 */
package com.lordetro.connect.connectframework;

public enum ConnectTypePlayback {
    Stopped,
    Playing,
    Stopping,
    WaitingForConnectOk,
    WaitingForStreamingOk,
    PausedForUplink,
    Uplink;
}
