/*
 * Enumerates the four uplink mute states, with Null and NoRemote alongside MuteOn and MuteOff.
 */
package com.lordetro.connect.connectframework;

public enum ConnectTypeUplinkMuteState
{
    MuteOn,
    MuteOff,
    Null,
    NoRemote
}
