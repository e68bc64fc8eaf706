/*
 * Four outcomes of an uplink talk permission: Accepted, Busy, Denied or Revoked.
 */
package com.lordetro.connect.connectframework;

public enum ConnectTypeUplinkTalkPermission
{
    Accepted,
    Busy,
    Denied,
    Revoked
}
