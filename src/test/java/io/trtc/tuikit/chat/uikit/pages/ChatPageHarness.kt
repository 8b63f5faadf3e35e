/*
 * Builds a chat page the same way for every page test and lets the test read back what the page
 * did. The activity is created and resumed first. The page is constructed next, and the init block
 * then sets up the codec and the theme, configures the page and attaches it. The typing callback
 * and the two customised menu actions record into public fields that tests assert on.
 * storedMessages reads the conversation through a fresh message store, independent of what the
 * page shows.
 */
package io.trtc.tuikit.chat.uikit.pages

import androidx.appcompat.app.AppCompatActivity
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import io.trtc.tuikit.atomicxcore.api.message.MessageListStore
import io.trtc.tuikit.atomicxcore.api.message.MessageLoadOption
import io.trtc.tuikit.atomicxcore.ok
import io.trtc.tuikit.chat.app.R
import io.trtc.tuikit.chat.uikit.components.common.ConversationIDUtil
import io.trtc.tuikit.chat.uikit.components.messageinput.config.ChatMessageInputConfig
import io.trtc.tuikit.chat.uikit.components.messageinput.data.MessageInputMenuAction
import io.trtc.tuikit.chat.uikit.components.messagelist.config.ChatMessageListConfig
import android.media.MediaFormat
import org.robolectric.Robolectric
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.android.controller.ActivityController

/**
 * The device gets an Opus encoder (Robolectric lists none), so the input can take its realtime
 * speech-to-text path; the encoder passes the PCM through.
 */
fun installOpusEncoder() {
    ShadowMediaCodecList.addCodec(
        MediaCodecInfoBuilder.newBuilder().setName("test.opus.encoder").setIsEncoder(true).setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createAudioFormat("audio/opus", 16_000, 1)).setIsEncoder(true).build(),
        ).build(),
    )
    ShadowMediaCodec.addEncoder("audio/opus", ShadowMediaCodec.CodecConfig(640, 640) { input, output -> output.put(input) })
}

/** A chat page built the way ChatActivity builds it: every config argument null, the red-packet and voice-call actions customised. */
class ChatPageHarness(
    val conversationID: String,
    locateMessage: MessageInfo? = null,
) {
    /**
     * Every value the page's typing callback delivers is appended in arrival order, so tests can
     * assert the whole sequence, such as [true, false].
     */
    val typing = mutableListOf<Boolean>()
    var redPacketTaps = 0
    var voiceCallTaps = 0
    /**
     * setup() takes the activity through create, start and resume before the page is attached to
     * it.
     */
    val controller: ActivityController<AppCompatActivity> = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
    val activity: AppCompatActivity = controller.get()
    /**
     * Property initialisers run before the init block below, so the page exists but is not set up
     * until init calls setup.
     */
    val page = ChatPageView(activity)

    init {
        // The encoder must be registered before setup so the input view can find it when it is
        // configured.
        installOpusEncoder()
        activity.setTheme(R.style.Theme_XinLianTianXia)
        val groupId = ConversationIDUtil.groupIdOrNull(conversationID)
        val messageConfig = ChatMessageListConfig(
            null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null,
        )
        // The third argument is true exactly when the conversation ID yields no group ID, so a
        // one-to-one chat and a group chat get different values.
        val inputConfig = ChatMessageInputConfig(
            null, null, groupId == null, false, null,
            null, null, null, null, null, null,
        )
        // The red packet is appended after the built-in actions. The audio call action keeps every
        // field but its tap handler, which now only counts.
        inputConfig.customizeActions { editor ->
            editor.add(MessageInputMenuAction("xltx.redPacket", "\u7ea2\u5305", R.drawable.xltx_packet, false, { redPacketTaps++ }, false))
            editor.replace("messageInput.audioCall") { action ->
                action.copy(action.ID, action.title, action.iconResID, action.dangerous, { voiceCallTaps++ }, action.showRedDot)
            }
        }
        // Only the typing callback records anything; the last two callbacks do nothing.
        page.setup(conversationID, locateMessage, messageConfig, inputConfig, { typing += it }, {}, {})
        activity.setContentView(page)
    }

    val input get() = page.messageInputView

    /** The conversation as the message store reads it back, oldest first. */
    fun storedMessages(count: Int = 20): List<MessageInfo> {
        val store = MessageListStore.create(conversationID)
        ok("loadMessages") { store.loadMessages(MessageLoadOption(pageCount = count), it) }
        // A message with no timestamp sorts as 0, so it comes before every timestamped one.
        return store.state.messageList.value.sortedBy { it.timestamp ?: 0L }
    }
}
