package io.trtc.tuikit.atomicxcore.impl.ai

/**
 * These names are matched as exact strings and all share the "AITranscriberModule." prefix.
 * Renaming one changes what is sent or listened for.
 */
private const val eventChannel = "AITranscriberModule.event"

private const val stateChannel = "AITranscriberModule.stateChanged"

private const val kQueryState = "AITranscriberModule.queryState"

private const val kStartRealtimeTranscriber = "AITranscriberModule.startRealtimeTranscriber"

private const val kStopRealtimeTranscriber = "AITranscriberModule.stopRealtimeTranscriber"

private const val kUpdateRealtimeTranscriber = "AITranscriberModule.updateRealtimeTranscriber"

private const val kStartTranscription = "AITranscriberModule.startTranscription"

private const val kStopTranscription = "AITranscriberModule.stopTranscription"

private const val kUpdateTranscription = "AITranscriberModule.updateTranscription"

private const val kStartInterpretation = "AITranscriberModule.startInterpretation"

private const val kStopInterpretation = "AITranscriberModule.stopInterpretation"

private const val kUpdateInterpretation = "AITranscriberModule.updateInterpretation"

private const val kSetInterpretationVolume = "AITranscriberModule.setInterpretationVolume"
