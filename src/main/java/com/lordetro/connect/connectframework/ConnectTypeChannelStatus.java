/*
 * Channel status: Ok, or either StreamingLimit or CtrlConnLimit.
 */
package com.lordetro.connect.connectframework;

public enum ConnectTypeChannelStatus {
    Ok,
    StreamingLimit,
    CtrlConnLimit
}
