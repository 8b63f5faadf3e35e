/*
 * String keys for the engine's device module. They cover the initialize call, a stateChanged
 * channel, and commands for cameras, microphones, speakers, volumes, device tests, audio route,
 * mirroring, reset and screen share. The keys after the divider name channels the engine pushes
 * updates on. Every value has the form "DeviceModule." plus the operation name, the same shape the
 * other modules use with EngineBridge.
 */
package io.trtc.tuikit.atomicxcore.impl.device

private const val KEY_INITIALIZE = "DeviceModule.initialize"

private const val kStateChanged = "DeviceModule.stateChanged"

private const val kOpenLocalCamera = "DeviceModule.openLocalCamera"

private const val kCloseLocalCamera = "DeviceModule.closeLocalCamera"

private const val kOpenLocalMicrophone = "DeviceModule.openLocalMicrophone"

private const val kCloseLocalMicrophone = "DeviceModule.closeLocalMicrophone"

private const val kSwitchCamera = "DeviceModule.switchCamera"

private const val kUpdateVideoQuality = "DeviceModule.updateVideoQuality"

private const val kSetCaptureVolume = "DeviceModule.setCaptureVolume"

private const val kSetOutputVolume = "DeviceModule.setOutputVolume"

private const val kSetCurrentMicrophone = "DeviceModule.setCurrentMicrophone"

private const val kSetMicrophoneVolume = "DeviceModule.setMicrophoneVolume"

private const val kSetCurrentSpeaker = "DeviceModule.setCurrentSpeaker"

private const val kSetSpeakerVolume = "DeviceModule.setSpeakerVolume"

private const val kStartMicrophoneTest = "DeviceModule.startMicrophoneTest"

private const val kStopMicrophoneTest = "DeviceModule.stopMicrophoneTest"

private const val kStartCameraTest = "DeviceModule.startCameraTest"

private const val kStopCameraTest = "DeviceModule.stopCameraTest"

private const val kStartSpeakerTest = "DeviceModule.startSpeakerTest"

private const val kStopSpeakerTest = "DeviceModule.stopSpeakerTest"

private const val kSetAudioRoute = "DeviceModule.setAudioRoute"

private const val kSetCurrentCamera = "DeviceModule.setCurrentCamera"

private const val kSwitchMirror = "DeviceModule.switchMirror"

/**
 * The audio and beauty files also declare a constant named kReset. Top-level private constants are
 * visible only in their own file, so the names do not clash within the shared package.
 */
private const val kReset = "DeviceModule.reset"

private const val kStartScreenShare = "DeviceModule.startScreenShare"

private const val kStopScreenShare = "DeviceModule.stopScreenShare"

// ── Engine 推送 ────────────────────────────

private const val kOnCameraStateChanged = "DeviceModule.onCameraStateChanged"

/**
 * Each of these push keys names a single property in the key itself. The audio and beauty modules
 * instead report all properties on one stateChanged channel and pick the property with a
 * "property" field.
 */
private const val kOnIsFrontCameraChanged = "DeviceModule.onIsFrontCameraChanged"

private const val kOnMicrophoneStateChanged = "DeviceModule.onMicrophoneStateChanged"

private const val kOnCurrentAudioRouteChanged = "DeviceModule.onCurrentAudioRouteChanged"
