/*
 * Channel categories: Other, AudioDescription, AssistiveListening and ForeignLanguage.
 */
package com.lordetro.connect.connectframework;

public enum ConnectTypeChannel {
    Other,
    AudioDescription,
    AssistiveListening,
    ForeignLanguage
}
