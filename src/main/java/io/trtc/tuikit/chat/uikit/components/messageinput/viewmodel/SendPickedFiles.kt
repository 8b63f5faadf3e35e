/*
 * Sends each picked URI as a file message in list order, suspending 100 ms between sends; an empty
 * list sends nothing.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.viewmodel

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.delay

internal suspend fun sendPickedFiles(result: List<Uri>, model: MessageInputViewModel, context: Context) {
        result.forEach { uri ->
            model.sendFileMessage(context, uri)
            delay(100L)
        }
    }
