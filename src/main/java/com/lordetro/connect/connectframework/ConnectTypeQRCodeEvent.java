/*
 * Events passed to handleQRCodeEvent, each a way QR-code handling can fail or expire.
 */
package com.lordetro.connect.connectframework;

public enum ConnectTypeQRCodeEvent {
    Invalidated,
    Outdated,
    ConnectionFailed,
    InvalidChannelList,
    ProcessingFailed,
    VersionMismatch,
    ConnectionError,
    OutdatedMdns,
    Other
}
