package app.cyrania.bridge.modules

/**
 * MMS address row type codes for the sender and recipients.
 */
private const val MMS_ADDR_TYPE_FROM = 137
private const val MMS_ADDR_TYPE_TO = 151
