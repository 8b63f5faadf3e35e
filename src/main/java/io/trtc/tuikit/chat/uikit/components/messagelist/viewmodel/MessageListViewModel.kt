package io.trtc.tuikit.chat.uikit.components.messagelist.viewmodel

const val FORWARD_MESSAGE_COUNT_LIMIT = 30

const val MESSAGE_AGGREGATION_TIME = 300

private const val MESSAGE_LIST_EVENT_SOURCE = "MessageList"

private const val QUOTE_MESSAGE_EVENT = "onQuoteMessage"

/**
 * URI scheme prefixes that separate local file and content URIs from remote HTTP(S) ones.
 */
private const val FILE_URI_PREFIX = "file://"

private const val CONTENT_URI_PREFIX = "content://"

private const val HTTP_URI_PREFIX = "http://"

private const val HTTPS_URI_PREFIX = "https://"
