package io.trtc.tuikit.atomicxcore.api.device

import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.view.CameraView
import io.trtc.tuikit.atomicxcore.impl.device.DeviceStoreImpl

/**
 * Entry point for local camera, microphone and speaker control plus device tests. Observable
 * results are exposed through deviceState, and asynchronous operations report through an optional
 * CompletionHandler. Methods marked deprecated forward callers to their replacements and keep the
 * old signatures for compatibility.
 */
abstract class DeviceStore {

    /**
     * Read-only state for observing device status. Callers change it only through the methods
     * below, not by writing to it.
     */
    abstract val deviceState: DeviceState

    // MARK: - Camera Methods
    /**
     * Switch mirror mode for local camera preview.
     *
     * @param mirrorType The mirror type for local camera preview
     */
    abstract fun switchMirror(mirrorType: MirrorType)

    /**
     * Update video encoding quality.
     *
     * @param quality Video quality preset
     * @param orientation Video orientation, defaults to portrait
     */
    abstract fun updateVideoQuality(quality: VideoQuality, orientation: VideoOrientation = VideoOrientation.PORTRAIT)

    /**
     * Open local camera.
     *
     * @param isFront Whether to use front camera (true: front camera, false: rear camera)
     * @param completion Completion callback
     */
    abstract fun openLocalCamera(isFront: Boolean, completion: CompletionHandler?)

    /**
     * Close local camera.
     */
    abstract fun closeLocalCamera()

    /**
     * Set current front or rear camera.
     *
     * @param camera The device info of the front or rear camera
     */
    abstract fun setCurrentCamera(camera: DeviceInfo)

    /**
     * Start camera test.
     *
     * @param cameraView The view component for camera video preview
     * @param completion Completion callback
     */
    abstract fun startCameraTest(cameraView: CameraView, completion: CompletionHandler?)

    /**
     * Stop camera test.
     *
     * Stops the camera test started by startCameraTest().
     */
    abstract fun stopCameraTest()

    // MARK: - Microphone Methods
    /**
     * Set microphone capture volume.
     *
     * @param volume Capture volume
     */
    abstract fun setMicrophoneVolume(volume: Int)

    /**
     * Open local microphone.
     *
     * @param completion Completion callback
     */
    abstract fun openLocalMicrophone(completion: CompletionHandler?)

    /**
     * Close local microphone.
     */
    abstract fun closeLocalMicrophone()

    /**
     * Set current microphone.
     *
     * @param microphone The device info of the microphone
     */
    abstract fun setCurrentMicrophone(microphone: DeviceInfo)

    /**
     * Start microphone test.
     *
     * @param interval Determines how frequently volume is reported
     */
    abstract fun startMicrophoneTest(interval: Int)

    /**
     * Stop microphone test.
     *
     * Stops the microphone test started by startMicrophoneTest().
     */
    abstract fun stopMicrophoneTest()

    // MARK: - Speaker Methods
    /**
     * Set playback volume.
     *
     * @param volume Playback volume
     */
    abstract fun setSpeakerVolume(volume: Int)

    /**
     * Set current speaker or earpiece.
     *
     * @param speaker The device info of the speaker or earpiece
     */
    abstract fun setCurrentSpeaker(speaker: DeviceInfo)

    /**
     * Start speaker test.
     *
     * @param filePath Audio file path for playback test
     */
    abstract fun startSpeakerTest(filePath: String)

    /**
     * Stop speaker test.
     *
     * Stops the speaker test started by startSpeakerTest().
     */
    abstract fun stopSpeakerTest()

    // MARK: - Screen Share Methods
    /**   
     * @deprecated **Will be removed in version 5.5.**   
     * Use [ScreenShareStore.startScreenShare()] instead.   
     */
    @Deprecated("Use ScreenShareStore.startScreenShare instead. Will be removed in version 5.5.")
    abstract fun startScreenShare()

    /**   
     * @deprecated **Will be removed in version 5.5.**   
     * Use [ScreenShareStore.stopScreenShare()] instead.   
     */
    @Deprecated("Use ScreenShareStore.stopScreenShare instead. Will be removed in version 5.5.")
    abstract fun stopScreenShare()

    // MARK: - Advanced Methods
    /**
     * Reset all device states.
     */
    abstract fun reset()

    // MARK: - Deprecated Methods
    /**   
     * @deprecated **Will be removed in version 5.5.**   
     * Use [setCurrentCamera()] instead.   
     */
    @Deprecated("Use setCurrentCamera instead. Will be removed in version 5.5.")
    abstract fun switchCamera(isFront: Boolean)

    /**   
     * @deprecated **Will be removed in version 5.5.**   
     * Use [setCurrentSpeaker()] instead.   
     */
    @Deprecated("Use setCurrentSpeaker instead. Will be removed in version 5.5.")
    abstract fun setAudioRoute(audioRoute: AudioRoute)

    /**   
     * @deprecated **Will be removed in version 5.5.**   
     * Use [setMicrophoneVolume()] instead.   
     */
    @Deprecated("Use setMicrophoneVolume instead. Will be removed in version 5.5.")
    abstract fun setCaptureVolume(volume: Int)

    /**   
     * @deprecated **Will be removed in version 5.5.**   
     * Use [setSpeakerVolume()] instead.   
     */
    @Deprecated("Use setSpeakerVolume instead. Will be removed in version 5.5.")
    abstract fun setOutputVolume(volume: Int)

    /**
     * Unlike stores resolved through the shared factory, DeviceStore has exactly one instance per
     * process. No live ID or cache map is involved.
     */
    companion object {
        /**
         * Get the shared DeviceStore instance.
         *
         * @return DeviceStore instance
         */
        @JvmStatic
        fun shared(): DeviceStore {
            // Always hands back the same DeviceStoreImpl singleton, so every caller shares camera,
            // microphone and speaker state. Calling reset() on it affects all users of the store
            // at once.
            return DeviceStoreImpl.shared
        }
    }
}
