/*
 * One key and value pair, as held in MessageInfo.extensionList.
 */
package io.trtc.tuikit.atomicxcore.api.message

data class MessageExtension(val extensionKey: String, val extensionValue: String)
