package de.lordetro.sst.mobileconnect

private const val DISABLE_CHANNEL_LIST = "DISABLE_CHANNEL_LIST"
/**
 * Ident keys are 6 characters and single-channel list ids are 8, so the two are never equal.
 */
private const val IDENT_KEY_LENGTH = 6
private const val SCANNED_IDENT_KEY = "SCANNED_IDENT_KEY"
private const val SHOULD_AUTOSELECT = "SHOULD_AUTOSELECT"
private const val SINGLE_CHANNEL_LIST_ID_LENGTH = 8
