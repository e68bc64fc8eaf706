/*
 * Eleven uplink stream error constants; the trailing comma after the last one is legal Java and
 * adds no constant.
 */
package com.lordetro.connect.connectframework;

public enum ConnectTypeUplinkStreamError
{
    InvalidCallbackSize,
    SampleRateNotSupported,
    InvalidCallbackSizeForcedSampleRate,
    AudioFocusLoss,
    StreamStopForced,
    ConfigurationChanged,
    WrongAudioFormat,
    AudioRouteChanged,
    NoInput,
    StreamStopConnectionLoss,
    SettingsNotSupportedNoAGC,
}
