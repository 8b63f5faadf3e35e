/*
 * Runs a voice call with a chat robot as a state machine over IDLE, LISTENING, THINKING and
 * SPEAKING. Encoded microphone packets go from the capture engine to an ASR session, and
 * recognized text is collected per chunk. When silence passes the gate, a short drain window
 * opens, and the joined text is then sent to the robot as a text message. The robot's streamed
 * reply arrives through IM listeners and updates the transcript; while THINKING, TTS is attached
 * and its audio is decoded and played. Playback end, watchdogs, timeouts or barge-in ASR text
 * return the call to listening. Capture callbacks post to the main handler, where nearly all
 * mutable state is read and written.
 */
package io.trtc.tuikit.chat.uikit.components.aiassistant.call

import android.os.Handler
import android.os.Looper

import com.tencent.imsdk.v2.V2TIMAdvancedMsgListener
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMMessage
import com.tencent.imsdk.v2.V2TIMSDKListener
import com.tencent.imsdk.v2.V2TIMTTSResponse

import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.message.MessageInputStore
import io.trtc.tuikit.atomicxcore.api.message.SendMessagePayload
import io.trtc.tuikit.chat.uikit.R
import io.trtc.tuikit.chat.uikit.components.aiassistant.AIAssistantControlMessages
import io.trtc.tuikit.chat.uikit.components.aiassistant.AIConstants
import io.trtc.tuikit.chat.uikit.components.aiassistant.audio.AsrBargeIn
import io.trtc.tuikit.chat.uikit.components.aiassistant.audio.AsrSession
import io.trtc.tuikit.chat.uikit.components.aiassistant.audio.AudioPlaybackEngine
import io.trtc.tuikit.chat.uikit.components.aiassistant.audio.EnergyVad
import io.trtc.tuikit.chat.uikit.components.aiassistant.audio.PreRollBuffer
import io.trtc.tuikit.chat.uikit.components.aiassistant.audio.SystemOpusDecoder
import io.trtc.tuikit.chat.uikit.components.aiassistant.audio.TtsDecodeWorker
import io.trtc.tuikit.chat.uikit.components.aiassistant.audio.TtsSession
import io.trtc.tuikit.chat.uikit.components.messageinput.asr.AsrServiceError
import io.trtc.tuikit.chat.uikit.components.messageinput.asr.RealtimeAsrAudioCapture

private const val TAG = "AICallController"

/**
 * AI 语音通话编排层：ASR 上行、文本流、TTS 下行。
 */
class AICallController(
  private val robotUserId: String,
  private val callbacks: Callbacks,
) {

  /**
   * onAudioLevel is called straight from onAudioFrame without posting, so it runs on whatever
   * thread the capture engine delivers PCM frames on; the other callbacks come from the thread
   * running the triggering code, mostly the main handler.
   */
  interface Callbacks {
    fun onStateChanged(state: AICallState)
    fun onTranscriptChanged(entries: List<TranscriptEntry>)
    fun onAudioLevel(level: Float)
    /**
     * Receives a string resource id, not text.
     */
    fun onError(messageResId: Int)
    fun onAsrServiceUnavailable()
    fun onListeningFailed()
    fun onDebugLog(line: String)
  }

  /**
   * Volatile because onAudioFrame and onCapturedPacket read it outside the main handler; every
   * write goes through setState.
   */
  @Volatile
  private var state: AICallState = AICallState.IDLE
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * The conversation id is "c2c_" plus the robot id, the same string later passed to
   * enterVoiceCall and leaveVoiceCall.
   */
  private val messageInputStore = MessageInputStore.create("c2c_$robotUserId")
  private val vad = EnergyVad(AIConstants.FRAME_DURATION_MS, 15, minNoiseFloor = AIConstants.VAD_MIN_NOISE_FLOOR)
  private val ttsSession = TtsSession()
  private val transcript = mutableListOf<TranscriptEntry>()

  /**
   * Index in transcript of the robot entry for the current stream message; -1 means the next
   * non-empty markdown appends a new entry.
   */
  private var aiEntryIndex = -1
  /**
   * msgID of the stream message being tracked; a different id resets the TTS flags, the audio
   * total and the decoder stream.
   */
  private var streamingMsgId: String? = null
  /**
   * hasStartedTTS becomes true once the TTS bind succeeds, and ttsStartPending is true while that
   * request is in flight; together they keep startFor from being requested twice for one message.
   */
  private var hasStartedTTS = false
  private var ttsStartPending = false

  // 录音引擎与 ASR 会话；ASR 建立后预录缓冲一次性灌入。
  private var capture: RealtimeAsrAudioCapture? = null
  private var asrSession: AsrSession? = null
  private val preRoll = PreRollBuffer(AIConstants.PRE_ROLL_MAX_PACKETS)
  /**
   * True when the next successful ASR start should move the call into LISTENING; when false,
   * onStarted treats the start as a passive recovery and keeps the current state.
   */
  private var awaitingAsrForListening = false
  @Volatile
  private var playback: AudioPlaybackEngine? = null
  private var ttsDecoder: TtsDecodeWorker? = null
  /**
   * Sum of decoded TTS audio for the current stream message, used to size the speaking watchdog
   * once decoding finishes.
   */
  private var enqueuedAudioMs = 0L

  // 本轮识别文本：按 chunk 序号覆写。
  private val sentences = sortedMapOf<Int, String>()
  /**
   * Read by onAudioFrame off the main thread to decide whether silence may end the turn, so it is
   * volatile; clearSentences resets it together with sentences.
   */
  @Volatile
  private var hasRecognizedText = false

  // 上一次 commit 给 LLM 的文本，下一轮 ASR 做 barge-in（进展）判定的基线。
  private var committedUserText = ""

  /**
   * lastRms and lastLevel are written per frame on the capture side and only read by
   * debugSnapshot.
   */
  @Volatile
  private var lastRms = 0.0
  @Volatile
  private var lastLevel = 0f

  // drain 窗口：静音门限后短暂继续收集尾部识别结果，超时后提交。
  private var drainTimeout: Runnable? = null
  /**
   * Bumped on every drain window open and close, so a finishDrain posted for an older window sees
   * a mismatched number and returns; for example, a window opened as 3 and then closed (now 4)
   * ignores its stale runnable.
   */
  private var drainGeneration = 0

  // 外部暂停（区别于用户静音）。
  private var pausedExternally = false

  @Volatile
  private var muted = false

  @Volatile
  private var preRollActive = false

  @Volatile
  private var released = false
  /**
   * Set by onStartFailed and cleared by onStarted; retryListening acts only while it is true.
   */
  private var startFailed = false

  /**
   * Armed when the user text is sent; cancelled when TTS audio arrives, on send failure or by
   * abandonCurrentReply. If it fires while still THINKING, it reports a timeout and returns to
   * listening.
   */
  private val replyTimeout = Runnable {
    if (state != AICallState.THINKING) return@Runnable
    debugW("stream reply timed out")
    callbacks.onError(R.string.uikit_ai_call_reply_timeout)
    enterListening()
  }

  /**
   * Re-armed by armSpeakingWatchdog on each TTS response and decoded chunk; it recovers when the
   * playback-finished callback never comes.
   */
  private val speakingWatchdog = Runnable {
    if (released || state != AICallState.SPEAKING) return@Runnable
    debugW("speaking watchdog fired, recovering to listening")
    enterListening()
  }

  /** 启动通话：订阅回复流 + 开麦。成功返回 true。 */
  fun start(): Boolean {
    if (released) return false
    if (!RealtimeAsrAudioCapture.isSupported()) {
      debugE("Opus encoder unavailable")
      callbacks.onError(R.string.uikit_ai_call_audio_unavailable)
      return false
    }
    // Listeners are registered before capture opens; if capture fails, they are removed again, so
    // a failed start leaves no registration.
    V2TIMManager.getMessageManager().addAdvancedMsgListener(msgListener)
    V2TIMManager.getInstance().addIMSDKListener(asrNotifyListener)

    // 先启录音，再开 ASR 会话。
    val engine = openCapture()
    if (engine == null) {
      debugE("RealtimeAsrAudioCapture failed to start")
      V2TIMManager.getMessageManager().removeAdvancedMsgListener(msgListener)
      V2TIMManager.getInstance().removeIMSDKListener(asrNotifyListener)
      callbacks.onError(R.string.uikit_ai_call_audio_unavailable)
      return false
    }
    capture = engine
    debugI("capture ${engine.effectSummary()}")

    // 播放引擎启动失败时不创建 TTS 解码器。
    playback = AudioPlaybackEngine { mainHandler.post { onPlaybackFinished() } }.takeIf { it.start() }
    // The decoder reports generation, decoded milliseconds and a finished flag, which are posted
    // to onTtsChunkDecoded.
    ttsDecoder = playback?.let { engine -> TtsDecodeWorker(engine) { generation, decodedMs, finished ->
      mainHandler.post { onTtsChunkDecoded(generation, decodedMs, finished) }
    } }
    // Missing playback is reported but does not fail start; replies then stay text-only, because
    // handleStreamMessage attaches TTS only when canPlayTts holds.
    if (!canPlayTts()) {
      debugE(
        "TTS playback unavailable " +
          "(track=${playback != null})",
      )
      callbacks.onError(R.string.uikit_ai_call_playback_unavailable)
    }

    // awaitingAsrForListening is set first, so the asynchronous onStarted moves the call into
    // LISTENING; the encoder is not reset here, unlike the default for later restarts.
    asrSession = AsrSession(asrListener)
    awaitingAsrForListening = true
    startNewAsrSession(resetEncoder = false)
    // Runs only on the success path after the ASR start request; release sends the matching
    // leaveVoiceCall.
    AIAssistantControlMessages.enterVoiceCall("c2c_$robotUserId")
    return true
  }

  /**
   * released is set first so that already-posted work bails out; timers and the drain window are
   * cancelled before engines stop; listeners are removed; and IDLE is reported last.
   */
  fun release() {
    if (released) return
    released = true
    AIAssistantControlMessages.leaveVoiceCall("c2c_$robotUserId")
    mainHandler.removeCallbacks(replyTimeout)
    mainHandler.removeCallbacks(speakingWatchdog)
    closeDrainWindow()
    capture?.stop()
    capture = null
    discardPreRoll()
    ttsSession.stop()
    ttsDecoder?.release()
    ttsDecoder = null
    playback?.stop()
    playback = null
    asrSession?.stop()
    asrSession = null
    V2TIMManager.getMessageManager().removeAdvancedMsgListener(msgListener)
    V2TIMManager.getInstance().removeIMSDKListener(asrNotifyListener)
    setState(AICallState.IDLE)
  }

  fun setMuted(newMuted: Boolean) {
    // Muting keeps capture running, but onAudioFrame and onCapturedPacket drop everything while
    // muted.
    if (released || muted == newMuted) return
    muted = newMuted
    debugI("muted -> $newMuted")
    if (newMuted) {
      // 静音：停 ASR 会话，本轮识别/回复一律作废。
      abandonCurrentReply()
      discardPreRoll()
      asrSession?.stop()
      awaitingAsrForListening = false
      // Clearing committedUserText removes the barge-in baseline, so the next turn's ASR text is
      // not compared with the abandoned one.
      committedUserText = ""
      clearSentences()
      notifyTranscript()
      setState(AICallState.IDLE)
    } else if (!pausedExternally) {
      enterListening()
    }
  }

  /** 外部暂停通话（非用户静音）：停 ASR 会话与录音。*/
  fun pause() {
    if (released || pausedExternally) return
    pausedExternally = true
    debugI("paused")
    abandonCurrentReply()
    discardPreRoll()
    asrSession?.stop()
    awaitingAsrForListening = false
    committedUserText = ""
    clearSentences()
    notifyTranscript()
    // Unlike mute, pause also stops and drops the capture engine, so resume must open a new one.
    capture?.stop()
    capture = null
    setState(AICallState.IDLE)
  }

  /** 外部恢复通话。*/
  fun resume() {
    if (released || !pausedExternally) return
    // pausedExternally is cleared only after capture opens, so a failed resume leaves the call
    // paused and resume can be called again.
    val engine = openCapture()
    if (engine == null) {
      debugE("resume failed: capture engine did not start")
      callbacks.onError(R.string.uikit_ai_call_audio_unavailable)
      return
    }
    pausedExternally = false
    capture = engine
    debugI("resumed ${engine.effectSummary()}")
    // A new capture engine starts, so noise-floor calibration begins again.
    vad.resetCalibration()
    if (!muted) enterListening()
  }

  /** ASR 启动失败后由用户主动重试监听。*/
  fun retryListening() {
    // Acts only after a failed ASR start, and only when the user is neither muted nor paused.
    if (released || !startFailed || muted || pausedExternally) return
    debugI("retry listening")
    enterListening()
  }

  private fun openCapture(): RealtimeAsrAudioCapture? {
    // Returns null when start() fails; encoded packets go to onCapturedPacket and raw PCM goes to
    // onAudioFrame.
    return RealtimeAsrAudioCapture(
      ::onCapturedPacket,
      ::onAudioFrame,
      RealtimeAsrAudioCapture.Config.voiceCommunication,
    ).takeIf { it.start() }
  }

  /** 编码后的音频包：转发给 ASR 会话。*/
  private fun onCapturedPacket(packet: ByteArray) {
    if (released || muted) return
    val current = state
    // Packets are dropped while IDLE, that is, muted, paused, failed or released.
    if (current != AICallState.LISTENING && current != AICallState.THINKING && current != AICallState.SPEAKING) return
    mainHandler.post {
      // State is checked again on the main handler because it can change between capture and the
      // posted run.
      if (released || state == AICallState.IDLE) return@post
      asrSession?.pushPacket(packet)
    }
  }

  /** 原始 PCM 帧（采集线程）：VAD 与电平。*/
  private fun onAudioFrame(pcm: ShortArray) {
    if (released || muted) return
    val current = state
    val vadRms = vad.accept(pcm)
    // While SPEAKING, the meter shows playback level; otherwise RMS is scaled and clamped, so RMS
    // 1500 gives 0.5 and RMS 4500 gives 1.0.
    val level = if (current == AICallState.SPEAKING) {
      playback?.currentLevel ?: 0f
    } else {
      (vadRms / 3000.0).coerceIn(0.0, 1.0).toFloat()
    }
    lastRms = vadRms
    lastLevel = level
    callbacks.onAudioLevel(level)

    // LISTENING 中静音超过门限且已有识别文本：结束本轮。
    if (current == AICallState.LISTENING && vad.hasSilenceFor(AIConstants.SILENCE_HOLD_MS) && hasRecognizedText) {
      mainHandler.post { finishListeningTurn() }
    }
  }

  /** 取走 PreRoll 并失活窗口。*/
  private fun takePreRoll(): List<ByteArray> {
    // When the window is inactive, buffered packets are discarded instead of returned, so stale
    // audio never reaches ASR.
    if (!preRollActive) {
      preRoll.clear()
      return emptyList()
    }
    preRollActive = false
    return preRoll.drain()
  }

  /** 丢弃 PreRoll 并失活窗口。*/
  private fun discardPreRoll() {
    preRollActive = false
    preRoll.clear()
  }

  /** 停掉旧会话并重新开启 ASR 会话；resetEncoder 时重置编码器。
   *  start() 为异步，结果经 onStarted / onStartFailed 回调。
   */
  private fun startNewAsrSession(resetEncoder: Boolean = true) {
    asrSession?.stop()
    // VAD is reset with every session restart, so silence accumulation starts from zero.
    vad.reset()
    if (resetEncoder) capture?.requestEncoderReset()
    asrSession?.start()
  }

  /** ASR 结果（主线程）：按 chunk 覆写，远端结束时重开会话。*/
  private fun handleAsrResponse(response: AsrSession.Transcript) {
    if (released) return
    val session = asrSession ?: return
    val sessionId = response.sessionID ?: return
    if (sessionId.isEmpty()) return
    // Only results for the current session are accepted, plus results for the draining session
    // while a drain window is open; everything else is dropped.
    val isCurrent = sessionId == session.sessionId
    val isDrainTrailing = drainTimeout != null && sessionId == session.drainSessionId
    if (!isCurrent && !isDrainTrailing) return

    // A remote finish restarts only the current session. The finishing response's text is still
    // processed below.
    if (response.isFinished && sessionId == session.sessionId) {
      debugW("ASR session finished remotely, restarting")
      session.noteRemoteFinished(sessionId)
      if (!muted && !pausedExternally) {
        // LISTENING 中（或正等待开听）会话重启后回到监听。
        if (state == AICallState.LISTENING || awaitingAsrForListening) {
          // If the call was listening, the restarted session's onStarted keeps it in LISTENING and
          // feeds any pre-roll.
          awaitingAsrForListening = true
        }
        session.start()
      }
    }

    val text = response.text ?: ""
    // Empty text is ignored, so a chunk is never overwritten with a blank.
    if (text.isEmpty()) return
    when (state) {
      AICallState.LISTENING -> {
        // A repeated chunkIndex overwrites its text; for example, chunk 0 "hel" then "hello" plus
        // chunk 1 "world" joins as "helloworld".
        sentences[response.chunkIndex] = text
        hasRecognizedText = true
        notifyTranscript(joinedText())
      }
      AICallState.THINKING -> {
        // drain 窗口内继续收集尾部识别文本；否则按打断处理。
        if (drainTimeout != null) {
          sentences[response.chunkIndex] = text
          hasRecognizedText = true
          notifyTranscript(joinedText())
        } else {
          maybeBargeInFromAsr(response.chunkIndex, text, "thinking")
        }
      }
      AICallState.SPEAKING -> maybeBargeInFromAsr(response.chunkIndex, text, "speaking")
      else -> return
    }
  }

  /** THINKING/SPEAKING 中的 ASR 文本：进展判定过关才打断，否则忽略。*/
  private fun maybeBargeInFromAsr(chunkIndex: Int, text: String, tag: String) {
    // Works on a copy, so rejected text leaves sentences unchanged.
    val merged = sortedMapOf<Int, String>().apply {
      putAll(sentences)
      put(chunkIndex, text)
    }.values.joinToString("")
    val llmReply = currentLlmText()
    if (!AsrBargeIn.shouldBargeIn(merged, committedUserText, llmReply, AIConstants.ASR_BARGE_IN_MIN_CHARS)) {
      debugI("asr $tag ignored: \"$merged\"")
      return
    }
    // 打断成立：只保留超出已提交文本的部分。
    sentences[chunkIndex] = text
    hasRecognizedText = true
    // When extraBeyondCommitted returns text, sentences collapse to a single key-0 entry holding
    // only that text; when it returns null, sentences keep the new chunk as merged.
    val carried = AsrBargeIn.extraBeyondCommitted(merged, committedUserText)
    if (carried != null) {
      sentences.clear()
      sentences[0] = carried
    }
    debugI("asr barge-in ($tag): \"$merged\" keep=\"${joinedText()}\"")
    notifyTranscript(joinedText())
    when (state) {
      AICallState.SPEAKING -> bargeIn()
      AICallState.THINKING -> interruptThinking()
      else -> Unit
    }
  }

  private fun clearSentences() {
    sentences.clear()
    hasRecognizedText = false
  }

  /**
   * Chunks are joined in key order with no separator.
   */
  private fun joinedText(): String = sentences.values.joinToString("")

  /** 静音门限触发：留 drain 窗口等尾部结果，不立刻断开 ASR 会话。*/
  private fun finishListeningTurn() {
    if (state != AICallState.LISTENING) return
    // The generation captured here ties this runnable to this window only.
    val generation = ++drainGeneration
    val timeout = Runnable { finishDrain(generation) }
    drainTimeout = timeout
    mainHandler.postDelayed(timeout, AIConstants.ASR_DRAIN_TIMEOUT_MS)
    vad.reset()
    // THINKING still lets packets reach ASR, and the drain branch in handleAsrResponse keeps
    // collecting trailing text until the window ends.
    setState(AICallState.THINKING)
    notifyTranscript(joinedText())
  }

  /** drain 窗口结束：关窗口，合并最终文本并发给机器人。*/
  private fun finishDrain(generation: Int) {
    if (released || generation != drainGeneration) return
    closeDrainWindow()
    val finalText = joinedText()
    // Recorded even when the text is not sent, and becomes the baseline for barge-in checks.
    committedUserText = finalText
    clearSentences()
    // drain 期间状态已变（如静音）时不再发送。
    if (state != AICallState.THINKING) {
      debugW("asr drain finished in $state, skip sending \"$finalText\"")
      return
    }
    if (finalText.isEmpty()) {
      debugW("asr drain finished with empty text, back to listening")
      enterListening()
      return
    }

    transcript.add(TranscriptEntry(isFromUser = true, text = finalText))
    // The index is captured so a later send failure marks exactly this user entry.
    val entryIndex = transcript.lastIndex
    notifyTranscript()
    // The reply timeout is armed before sending, so a send that never reports back still ends
    // THINKING.
    mainHandler.postDelayed(replyTimeout, AIConstants.STREAM_REPLY_TIMEOUT_MS)
    sendToRobot(finalText, entryIndex)
  }

  private fun closeDrainWindow() {
    // Also called when no window is open; then only the generation moves and endDrain is invoked.
    ++drainGeneration
    drainTimeout?.let { mainHandler.removeCallbacks(it) }
    drainTimeout = null
    asrSession?.endDrain()
  }

  private fun sendToRobot(text: String, entryIndex: Int) {
    // onSuccess only logs; the robot's reply arrives separately through msgListener.
    messageInputStore.sendMessage(
      SendMessagePayload.TextSendMessagePayload(text),
      null,
      object : CompletionHandler {
        override fun onSuccess() {
          debugI("sent to robot: $text")
        }

        override fun onFailure(code: Int, desc: String) {
          debugE("sendMessage failed: $code $desc")
          // The failure callback may run off the main thread, so handling is posted.
          mainHandler.post {
            if (released) return@post
            markUserEntryFailed(entryIndex)
            callbacks.onError(R.string.uikit_ai_call_send_failed)
            // 失败回调可能晚到：只有仍在 THINKING 才恢复监听。
            if (state != AICallState.THINKING) {
              debugW("sendMessage failure arrived in $state, skip recovery")
              return@post
            }
            mainHandler.removeCallbacks(replyTimeout)
            enterListening()
          }
        }
      },
    )
  }

  /**
   * TTS needs both a started playback engine and system Opus decoder support.
   */
  private fun canPlayTts(): Boolean = playback != null && SystemOpusDecoder.isSupported()

  // --- 回复流接收 ---

  /** 机器人流式消息：更新 AI 文本并挂载 TTS；只处理机器人发来的流消息。*/
  private fun handleStreamMessage(message: V2TIMMessage) {
    if (released) return
    // 11：流式消息元素类型
    if (message.sender != robotUserId || message.elemType != 11) return
    val stream = message.streamElem ?: return

    // The new msgID resets TTS flags and the audio total, and -1 makes the reply start a new
    // transcript entry.
    if (streamingMsgId != message.msgID) {
      debugI("stream msg ${streamingMsgId} -> ${message.msgID}")
      streamingMsgId = message.msgID
      hasStartedTTS = false
      ttsStartPending = false
      aiEntryIndex = -1
      enqueuedAudioMs = 0
      ttsDecoder?.beginStream()
    }

    val markdown = stream.markdown ?: ""
    // Transcript updates happen in any state, so an abandoned reply's entry can keep growing while
    // its stream continues.
    updateAiTranscript(markdown)

    // THINKING 中挂载 TTS；被拒绝则在下次修改时重试。
    if (!hasStartedTTS && !ttsStartPending && state == AICallState.THINKING && canPlayTts()) {
      ttsStartPending = true
      val started = ttsSession.startFor(
        message,
        {
          ttsStartPending = false
          if (!released) hasStartedTTS = true
        },
        { code, desc ->
          ttsStartPending = false
          debugW("startTTS rejected ($code $desc), will retry on next modify")
        },
      )
      if (!started) ttsStartPending = false
    }

    // A stream that ends with no TTS and no drain window open returns to listening, leaving the
    // reply as text only.
    if (stream.isStreamEnded && !hasStartedTTS && !ttsStartPending && state == AICallState.THINKING &&
      drainTimeout == null
    ) {
      debugW("stream ended without TTS, falling back to text only")
      enterListening()
    }
  }

  private fun updateAiTranscript(markdown: String) {
    // Blank markdown is ignored, so no empty robot entry is created.
    if (markdown.isEmpty()) return
    val index = aiEntryIndex
    if (index in transcript.indices) {
      // The entry is replaced rather than appended to, so each message's markdown is taken as the
      // whole reply text.
      transcript[aiEntryIndex] = TranscriptEntry(isFromUser = false, text = markdown)
    } else {
      transcript.add(TranscriptEntry(isFromUser = false, text = markdown))
      aiEntryIndex = transcript.lastIndex
    }
    notifyTranscript()
  }

  private fun handleTtsResponse(response: V2TIMTTSResponse) {
    if (released) return
    // 只处理当前绑定消息的 TTS 音频。
    val boundId = ttsSession.boundMsgId
    // Audio for any message other than the one ttsSession is bound to is dropped.
    if (response.msgID != boundId) {
      debugI("drop TTS response of ${response.msgID}, bound to $boundId")
      return
    }
    val decoder = ttsDecoder ?: return
    // Null and empty packets are filtered out before decoding.
    val packets = response.audioDataList.filter { it != null && it.isNotEmpty() }
    decoder.decode(packets, response.isFinished)
    // 收到 TTS 音频即进入 SPEAKING 并续期看门狗；解码后在 onTtsChunkDecoded 按时长再校。
    if (state == AICallState.THINKING) {
      mainHandler.removeCallbacks(replyTimeout)
      setState(AICallState.SPEAKING)
    }
    if (state == AICallState.SPEAKING) armSpeakingWatchdog(0L)
  }

  // --- TTS 播放 ---

  private fun onTtsChunkDecoded(generation: Int, decodedMs: Long, finished: Boolean) {
    if (released) return
    val decoder = ttsDecoder ?: return
    // Chunks whose generation differs from the decoder's current one are ignored.
    if (generation != decoder.generation) return
    enqueuedAudioMs += decodedMs
    if (state == AICallState.SPEAKING) {
      // Until decoding finishes, the watchdog is only pushed out by 10 s. At the finish, it covers
      // the whole total; for example, 4200 ms decoded posts it at 14.2 s.
      armSpeakingWatchdog(if (finished) enqueuedAudioMs else 0L)
    }
  }

  /** 看门狗 = 剩余播放时长 + 10s：播放结束回调未到时兜底回到监听。*/
  private fun armSpeakingWatchdog(pendingPlaybackMs: Long) {
    mainHandler.removeCallbacks(speakingWatchdog)
    mainHandler.postDelayed(speakingWatchdog, pendingPlaybackMs + 10_000L)
  }

  private fun onPlaybackFinished() {
    // Ignored unless SPEAKING, for example when a flush after barge-in ends playback.
    if (released || state != AICallState.SPEAKING) return
    enterListening()
  }

  /** 打断播放：保留识别文本回到监听。*/
  private fun bargeIn() {
    if (released || state != AICallState.SPEAKING) return
    debugI("barge-in detected")
    enterListening(keepAsrText = true)
  }

  /** THINKING 中（非 drain 窗口）的进展 ASR 文本：旧回复作废，回到监听。*/
  private fun interruptThinking() {
    if (released || state != AICallState.THINKING || drainTimeout != null) return
    debugI("thinking interrupted by ASR text")
    enterListening(keepAsrText = true)
  }

  // --- 回到监听 ---

  /**
   * 作废当前回复并回到监听：ASR 会话仍存活时直接进入 LISTENING，
   * 否则重开会话并等待 onStarted。
   */
  private fun enterListening(resetEncoder: Boolean = true, keepAsrText: Boolean = false) {
    debugI("enterListening from $state keepAsrText=$keepAsrText")
    // The old reply is abandoned first, so its timers, TTS audio and playback cannot act after the
    // state changes.
    abandonCurrentReply()
    if (!keepAsrText) clearSentences()
    vad.reset()
    discardPreRoll()
    val session = asrSession
    // A live session goes to LISTENING at once. Otherwise the call waits in THINKING while a new
    // session starts, and onStarted switches to LISTENING.
    if (session?.isLive == true) {
      // 会话存活：直接回到监听。
      awaitingAsrForListening = false
      setState(AICallState.LISTENING)
      notifyTranscript(joinedText())
      return
    }
    // 会话未存活：先置 THINKING，等待新会话启动。
    awaitingAsrForListening = true
    setState(AICallState.THINKING)
    startNewAsrSession(resetEncoder)
  }

  private fun abandonCurrentReply() {
    // Cancels timers and the drain window, stops TTS, invalidates the decoder and flushes
    // playback; the transcript and streamingMsgId are left as they are.
    mainHandler.removeCallbacks(replyTimeout)
    mainHandler.removeCallbacks(speakingWatchdog)
    closeDrainWindow()
    ttsSession.stop()
    ttsDecoder?.invalidate()
    playback?.flush()
  }

  private fun markUserEntryFailed(index: Int) {
    // An out-of-range index is ignored; the entry is replaced by a copy with isFailed set.
    if (index !in transcript.indices) return
    val entry = transcript[index]
    transcript[index] = entry.copy(isFailed = true)
    notifyTranscript()
  }

  private fun setState(newState: AICallState) {
    // Repeated states are swallowed, so onStateChanged fires only on real changes.
    if (state == newState) return
    state = newState
    debugI("state -> $newState")
    callbacks.onStateChanged(newState)
  }

  private fun notifyTranscript(pendingUserText: String = "") {
    // Pending ASR text is shown as a trailing user entry on a copy and is never stored in
    // transcript.
    val entries = if (pendingUserText.isNotEmpty()) {
      transcript.toList() + TranscriptEntry(isFromUser = true, text = pendingUserText)
    } else {
      transcript.toList()
    }
    callbacks.onTranscriptChanged(entries)
  }

  // --- IM 回调 ---

  private val msgListener = object : V2TIMAdvancedMsgListener() {
    // Null messages are ignored, and each callback hops to the main handler; new and modified
    // messages take the same path.
    override fun onRecvNewMessage(msg: V2TIMMessage?) {
      val message = msg ?: return
      mainHandler.post { handleStreamMessage(message) }
    }

    override fun onRecvMessageModified(msg: V2TIMMessage?) {
      val message = msg ?: return
      mainHandler.post { handleStreamMessage(message) }
    }

    override fun onRecvTTSResponse(response: V2TIMTTSResponse?) {
      val ttsResponse = response ?: return
      mainHandler.post { handleTtsResponse(ttsResponse) }
    }
  }

  private val asrNotifyListener = object : V2TIMSDKListener() {
    override fun onExperimentalNotify(key: String?, param: Any?) {
      // 只处理可解析为 ASR 结果的通知。
      val transcript = AsrSession.parseNotify(key, param) ?: return
      mainHandler.post { handleAsrResponse(transcript) }
    }
  }

  private val asrListener = object : AsrSession.Listener {
    override fun onStarted() {
      if (released) return
      debugI("vad noise floor: raw=${vad.rawNoiseFloor}, effective=${vad.effectiveNoiseFloor}, calibrated=${vad.isCalibrated}")
      // Any successful start clears the failure flag, ending retryListening's eligibility.
      startFailed = false
      if (!awaitingAsrForListening) {
        // 会话被动重启：保持当前状态。
        debugI("asr started, staying in $state (session recovered)")
        return
      }
      awaitingAsrForListening = false
      // 本轮已由 TTS 接管：丢弃预录缓冲，不切换状态。
      if (state == AICallState.SPEAKING || ttsSession.boundMsgId != null) {
        debugW("asr started but this turn is taken over by TTS, staying in $state")
        discardPreRoll()
        if (state == AICallState.THINKING) {
          mainHandler.removeCallbacks(replyTimeout)
          mainHandler.postDelayed(replyTimeout, AIConstants.STREAM_REPLY_TIMEOUT_MS)
        }
        return
      }
      // 开始监听：预录缓冲一次性送入 ASR。
      val preRollBatch = takePreRoll()
      setState(AICallState.LISTENING)
      if (preRollBatch.isNotEmpty()) {
        // Logs 20 ms per packet, so 10 packets read as 200ms.
        debugI("push pre-roll: ${preRollBatch.size} packets (${preRollBatch.size * 20}ms)")
        preRollBatch.forEach { asrSession?.pushPacket(it) }
      }
    }

    override fun onStartFailed(code: Int, desc: String) {
      if (released) return
      discardPreRoll()
      awaitingAsrForListening = false
      debugE("ASR start failed: $code $desc")
      startFailed = true
      // Service unavailability also stops capture; other errors leave capture running and signal
      // that listening can be retried.
      if (AsrServiceError.isServiceUnavailable(code)) {
        // 服务不可用：停止录音。
        capture?.stop()
        capture = null
        callbacks.onAsrServiceUnavailable()
      } else {
        callbacks.onError(R.string.uikit_ai_call_start_failed)
        callbacks.onListeningFailed()
      }
      setState(AICallState.IDLE)
    }
  }

  // --- 调试面板 ---

  private fun asrOpenState(): String {
    val session = asrSession ?: return "OFF"
    // Checks run in order: a session id wins over starting, and starting wins over draining.
    return when {
      session.sessionId != null -> "ON"
      session.isStarting -> "STARTING"
      session.drainSessionId != null -> "DRAINING"
      else -> "OFF"
    }
  }

  private fun ttsOpenState(): String = when {
    hasStartedTTS -> "ON"
    ttsStartPending -> "STARTING"
    else -> "OFF"
  }

  /** 当前轮机器人正文：优先取 aiEntryIndex 指向的条目，否则取最后一条机器人条目。*/
  private fun currentLlmText(): String {
    // Falls back to the last robot entry when aiEntryIndex is -1 or out of range, and to an empty
    // string when there is none.
    if (aiEntryIndex in transcript.indices) return transcript[aiEntryIndex].text
    return transcript.lastOrNull { !it.isFromUser }?.text ?: ""
  }

  private fun debugI(msg: String) {}

  private fun debugW(msg: String) {}

  private fun debugE(msg: String) {}

  private fun emitDebug(msg: String) {
    if (Looper.myLooper() == Looper.getMainLooper()) callbacks.onDebugLog(msg)
    else mainHandler.post { callbacks.onDebugLog(msg) }
  }

  /** 调试面板快照文本。*/
  fun debugSnapshot(): String {
    fun formatRms(rms: Double) = if (rms.isNaN()) "NaN" else String.format("%.0f", rms)
    fun dashIfBlank(value: String?) = value?.takeIf { it.isNotEmpty() } ?: "-"
    // Newlines become spaces and text is cut to 160 characters; empty values print as "-".
    fun clipForDebug(text: String) = text.replace('\n', ' ').take(160).ifEmpty { "-" }

    val builder = StringBuilder()
    builder.appendLine("state: $state")
    builder.appendLine("muted: $muted")
    builder.appendLine("paused: $pausedExternally")
    builder.appendLine("startFail: $startFailed")
    builder.appendLine("asr: ${asrOpenState()}")
    builder.appendLine("asrId: ${dashIfBlank(asrSession?.sessionId)}")
    builder.appendLine("asrText: ${clipForDebug(joinedText())}")
    builder.appendLine("committed: ${clipForDebug(committedUserText)}")
    builder.appendLine("tts: ${ttsOpenState()}")
    builder.appendLine("ttsId: ${dashIfBlank(ttsSession.boundMsgId)}")
    builder.appendLine("streamId: ${dashIfBlank(streamingMsgId)}")
    builder.appendLine("llmText: ${clipForDebug(currentLlmText())}")
    builder.appendLine("aec: ON  (VOICE_COMMUNICATION)")
    builder.appendLine(capture?.effectSummary() ?: "aec: -")
    builder.appendLine("silence: ${vad.silenceAccumulationMs}/1500  (静音累积/断句门限)")
    builder.append("rms: ${formatRms(lastRms)}  (均方根能量)")
    return builder.toString()
  }
}
