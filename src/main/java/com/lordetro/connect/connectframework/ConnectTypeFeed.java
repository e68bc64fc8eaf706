/*
 * Feed kinds: Other, Subtitles or Captions, as listed below.
 */
package com.lordetro.connect.connectframework;

public enum ConnectTypeFeed {
    Other,
    Subtitles,
    Captions
}
