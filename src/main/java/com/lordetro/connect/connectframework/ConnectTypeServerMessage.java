/*
 * Codes from ConnectServerMessage.getCode and handleServerMessage, covering client and streaming
 * limits, mismatches, channel-list id problems, PIN checks and revoked access.
 */
package com.lordetro.connect.connectframework;

public enum ConnectTypeServerMessage {
    ClientLimitExceeded,
    VersionMismatch,
    AppMisMatch,
    NotFound,
    Other,
    StreamingLimit,
    ChannelListIdNotFound,
    ChannelListIdNotFoundOldApi,
    ChannelListIdInvalid,
    ChannelListIdAcceptanceTimeout,
    SingleChannelListIdAcceptanceTimeout,
    SingleChannelListIdInvalid,
    MissingPin,
    InvalidPin,
    PinChanged,
    PinVerified,
    AccessRightRevoked,
}
