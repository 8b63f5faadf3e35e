package io.trtc.tuikit.chat.uikit.components.messagelist.ui.layout

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

/** Vertical, reversed: position 0 (the newest message) sits at the bottom. */
class MessageListLayoutManager(context: Context) : LinearLayoutManager(context, VERTICAL, true)
