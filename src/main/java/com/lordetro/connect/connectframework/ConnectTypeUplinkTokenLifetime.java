/*
 * Three uplink token lifetimes: Temporary, Infinite or Invalid.
 */
package com.lordetro.connect.connectframework;

public enum ConnectTypeUplinkTokenLifetime
{
    Temporary,
    Infinite,
    Invalid
}
