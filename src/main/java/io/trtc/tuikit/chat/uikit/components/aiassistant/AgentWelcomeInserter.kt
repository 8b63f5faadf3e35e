/*
 * Inserts an agent's welcome text as a local C2C message when that conversation's stored history
 * is empty or holds only control messages, then runs the caller's callback on the main thread.
 * Concurrent calls for the same conversation are merged: the first caller loads the history, and
 * later callers only queue their callbacks in pendingCallbacks under callbackLock. Every exit path
 * (history has real messages, load failure, message creation failure, insert success or error)
 * drains that queue through finish(conversationID).
 */
package io.trtc.tuikit.chat.uikit.components.aiassistant

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMMessage
import com.tencent.imsdk.v2.V2TIMValueCallback
import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.message.MessageListStore

object AgentWelcomeInserter {

    private const val TAG = "AgentWelcome"
    private val mainHandler = Handler(Looper.getMainLooper())
    private val callbackLock = Any()
    private val pendingCallbacks = mutableMapOf<String, MutableList<() -> Unit>>()

    /** 拉取本地历史失败时也会调用 onDone */
    fun insertIfConversationEmpty(agent: AIAssistantAgent, onDone: () -> Unit) {
        val welcome = agent.welcome
        // An empty welcome calls onDone at once and never touches the pending map, so it does not
        // wait behind an in-flight load.
        if (welcome.isEmpty()) {
            finish(onDone)
            return
        }

        val conversationID = agent.conversationID
        // For example, two calls arriving before the load completes give a list of size 2; the
        // second returns at once, and its onDone runs when the first call's work ends.
        val isFirst = synchronized(callbackLock) {
            val list = pendingCallbacks.getOrPut(conversationID) { mutableListOf() }
            list.add(onDone)
            list.size == 1
        }
        if (!isFirst) return

        val store = MessageListStore.create(agent.conversationID)
        store
            .loadMessages(option = null, completion = object : CompletionHandler {
                override fun onSuccess() {
                    val messages = store.state.messageList.value
                    // all() is true on an empty list, so a history made only of control messages
                    // is treated like an empty one.
                    val allControl = messages.all { AIAssistantControlMessages.isControlMessage(it) }
                    if (messages.isEmpty() || allControl) {
                        insertLocal(agent.imUserId, welcome, conversationID)
                    } else {
                        finish(conversationID)
                    }
                }

                override fun onFailure(code: Int, desc: String) {
                    Log.w(TAG, "load history failed, skip welcome: $code $desc")
                    finish(conversationID)
                }
            })
    }

    private fun insertLocal(robotUserId: String, welcome: String, conversationID: String) {
        val msg = V2TIMManager.getMessageManager().createTextMessage(welcome)
        if (msg == null) {
            finish(conversationID)
            return
        }
        // The robot user ID is passed as both the peer and the sender, so the welcome is stored as
        // a message from the robot.
        V2TIMManager.getMessageManager().insertC2CMessageToLocalStorage(
            msg,
            robotUserId,
            robotUserId,
            object : V2TIMValueCallback<V2TIMMessage> {
                override fun onSuccess(t: V2TIMMessage?) {
                    finish(conversationID)
                }

                override fun onError(code: Int, desc: String?) {
                    Log.w(TAG, "insert welcome failed: $code $desc")
                    finish(conversationID)
                }
            }
        )
    }

    private fun finish(conversationID: String) {
        // The whole list is removed under the lock and invoked outside it, so each callback runs
        // once, and a later call starts a fresh load.
        synchronized(callbackLock) {
            pendingCallbacks.remove(conversationID)
        }
            .orEmpty()
            .forEach { finish(it) }
    }

    private fun finish(onDone: () -> Unit) {
        // Runs inline when already on the main thread; otherwise it posts to the main-looper
        // handler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            onDone()
        } else {
            mainHandler.post { onDone() }
        }
    }
}
