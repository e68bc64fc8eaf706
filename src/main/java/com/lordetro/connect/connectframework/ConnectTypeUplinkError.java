/*
 * Errors passed to handleUplinkError, including NoError and OtherError alongside specific timeouts
 * and connection failures.
 */
package com.lordetro.connect.connectframework;

public enum ConnectTypeUplinkError {
    WrongState,
    TimeoutAcquire,
    TimeoutSubscribe,
    NoControlConnection,
    NotSupported,
    NotSubscribed,
    DspFailure,
    TalkNotPossible,
    NoError,
    ControlConnectionLost,
    NeedAcquire,
    OtherError
}
