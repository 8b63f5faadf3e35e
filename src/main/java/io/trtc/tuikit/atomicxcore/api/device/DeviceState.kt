/*
 * Groups the observable device state into one holder: microphone, camera, speaker and network
 * readings, plus a deprecated screen-share status, each exposed as a read-only StateFlow. Callers
 * can read each flow's current value or collect it on its own, so a change to one reading does not
 * touch the others. The class has no logic. Each deprecated flow names the newer field that
 * replaces it.
 */
package io.trtc.tuikit.atomicxcore.api.device

import kotlinx.coroutines.flow.StateFlow

/**
 * As a data class, copy() and equality work on the flow objects rather than on their current
 * values, so a copy shares the same live flows as the original.
 */
data class DeviceState(

    val microphoneStatus: StateFlow<DeviceStatus>,
    val microphoneLastError: StateFlow<DeviceError>,

    @Deprecated("Use microphoneVolume instead. Will be removed in version 5.5.")
    val captureVolume: StateFlow<Int>,

    @Deprecated("Use microphoneInputLevel instead. Will be removed in version 5.5.")
    val currentMicVolume: StateFlow<Int>,

    @Deprecated("Use speakerVolume instead. Will be removed in version 5.5.")
    val outputVolume: StateFlow<Int>,

    // ========== Camera State ==========
    val cameraStatus: StateFlow<DeviceStatus>,
    val cameraLastError: StateFlow<DeviceError>,
    val isFrontCamera: StateFlow<Boolean>,
    val localMirrorType: StateFlow<MirrorType>,
    val localVideoQuality: StateFlow<VideoQuality>,

    @Deprecated("Use currentSpeaker instead. Will be removed in version 5.5.")
    val currentAudioRoute: StateFlow<AudioRoute>,

    @Deprecated("Use ScreenShareStore.screenShareState.screenStatus instead. Will be removed in version 5.5.")
    val screenStatus: StateFlow<DeviceStatus>,
    val networkInfo: StateFlow<NetworkInfo>,
    val networkType: StateFlow<NetworkType>,

    // ========== Device Lists and Levels ==========
    /** Microphone devices list */
    val microphoneList: StateFlow<List<DeviceInfo>>,
    /** Current microphone */
    val currentMicrophone: StateFlow<DeviceInfo>,
    /** Microphone volume */
    val microphoneVolume: StateFlow<Int>,
    /** Microphone input level */
    val microphoneInputLevel: StateFlow<Int>,
    /** Camera devices list */
    val cameraList: StateFlow<List<DeviceInfo>>,
    /** Current camera */
    val currentCamera: StateFlow<DeviceInfo>,
    /** Speaker devices list */
    val speakerList: StateFlow<List<DeviceInfo>>,
    /** Current speaker */
    val currentSpeaker: StateFlow<DeviceInfo>,
    /** Speaker volume */
    val speakerVolume: StateFlow<Int>,
    /** Speaker output level */
    val speakerOutputLevel: StateFlow<Int>
)
