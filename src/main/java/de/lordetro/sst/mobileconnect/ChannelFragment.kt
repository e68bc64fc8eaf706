package de.lordetro.sst.mobileconnect

/**
 * Keys are private to this file; changing a value orphans anything stored under the old key.
 */
private const val ASK_FOR_AUTOPLAY_KEY = "ASK_FOR_AUTOPLAY"
private const val AUTOPLAY_KEY = "AUTOPLAY"
private const val INITIAL_CLARITY = "INITIAL_CLARITY"
private const val INITIAL_INPUT_GAIN = "INITIAL_INPUT_GAIN"
