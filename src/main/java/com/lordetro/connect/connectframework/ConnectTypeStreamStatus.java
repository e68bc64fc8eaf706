/*
 * Stream quality values passed to handleUpdatedStreamStatus.
 */
package com.lordetro.connect.connectframework;

public enum ConnectTypeStreamStatus {
    Good,
    BadReception,
    NoStream,
    Unknown,
    HugeLatency
}
