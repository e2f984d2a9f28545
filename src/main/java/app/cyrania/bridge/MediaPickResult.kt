/*
 * URI and MIME type of a media pick; either may be null.
 */
package app.cyrania.bridge

data class MediaPickResult(val uri: String?, val mime: String?)
