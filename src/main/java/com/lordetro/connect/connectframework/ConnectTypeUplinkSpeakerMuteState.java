/*
 * Two uplink speaker mute states, on and off, with no third value.
 */
package com.lordetro.connect.connectframework;

public enum ConnectTypeUplinkSpeakerMuteState
{
    MuteOn,
    MuteOff
}
