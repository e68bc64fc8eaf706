/*
 * Event interface an app implements to receive receiver state, media lists, audio statistics,
 * uplink talk events, server messages, notifications and QR-code events. ConnectReceiver wraps it
 * so each method runs on the Looper thread that built the receiver, after the native report has
 * already returned.
 */
package com.lordetro.connect.connectframework;

public interface ConnectReceiverDelegate {

    void handleAppCustomization(AppCustomization appCustomization);

    void handleUpdatedMedia(ConnectGroup connectGroup);
    void handleUpdatedMdnsMedia(ConnectMdnsGroup connectMdnsGroup);

    void handleUpdatedBufferLevel(float bufferLevel, float minBufferLevel, float targetBufferLevel, float realBufferLevel);

    void handleUpdatedPlcCount(float avgLatency);

    void handleUpdatedXrunCount(int count);
    void handleUplinkStaticGainEstimation(float gainInDB);
    void handleUplinkAGCMaxGainEstimation(float gainInDB);
    void handleUplinkCalibrationChanged(int calibrationResult);

    void handleUpdatedDuckerStates(float gain);

    void handleUpdatedAGCTarget(float targetLevel, float factor);

    void handleUpdatedAGCStates(float gain, float level);

    void handleUpdatedSADStates(float fastLevel, float threshold, float noiseLevel, float sredLevel, float crestFactor, boolean isActive);

    void handleUpdatedDecoderTime(float currentprocessTime, float meanSchedulingLatency);

    void handleUpdatedPacketTimingsAndLoss(float lowestTimingVariance, float highestTimingVariance, int maxLostPackets);

    void handleUpdatedBadPacketRatio(float ratio);

    /**
     * Can arrive twice with the same value, because ConnectReceiver replays ServiceDiscovery when
     * Wi-Fi comes back.
     */
    void handleUpdatedState(ConnectTypeState state);
    void handleUpdatedStreamStatus(ConnectTypeStreamStatus streamStatus);

    /**
     * ConnectReceiver releases its locks on Stopped on its own, independently of what this method
     * does.
     */
    void handleUpdatedPlaybackState(ConnectTypePlayback state);

    void handleOpenFeed(String feedUrl);

    void handleServerMessage(ConnectTypeServerMessage serverMessage);

    void handleQRCodeEvent(ConnectTypeQRCodeEvent qrCodeEvent);
    void handleNotification(ConnectTypeNotification notification);

    void handleStreamRestartDueToXRuns();

    void handleUplinkError(ConnectTypeUplinkError error);

    /**
     * The uplink error and status methods receive values from the ConnectTypeUplink enums.
     */
    void handleUplinkStreamError(ConnectTypeUplinkStreamError streamError);
    void handleUplinkTokenLifetime(ConnectTypeUplinkTokenLifetime lifetime);
    void handleUplinkSpeakerMute(ConnectTypeUplinkSpeakerMuteState speakerMuteState);
    void handleUplinkTalkPermission(ConnectTypeUplinkTalkPermission talkPermission);
    void handleUplinkWaitingQueuePosition(int queuePosition, boolean queuePositionIsFuzzy);
    void handleUplinkMuteState(ConnectTypeUplinkMuteState muteState);

    void storeCurrentStandaloneQRCode();

}
