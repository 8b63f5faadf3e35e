/*
 * Keeps one shared store of local device state: camera, microphone, speaker, screen share, audio
 * route and network. Commands go to the engine through EngineBridge as "DeviceModule.*" calls with
 * a parameter map. State comes back only through subscribed engine events. The store parses each
 * event's JSON and writes it into private MutableStateFlows, which callers read as read-only flows
 * through deviceState. No command method writes a flow itself, so a flow changes only when the
 * engine reports the change.
 */
package io.trtc.tuikit.atomicxcore.impl.device

import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.device.AudioRoute
import io.trtc.tuikit.atomicxcore.api.device.DeviceError
import io.trtc.tuikit.atomicxcore.api.device.DeviceInfo
import io.trtc.tuikit.atomicxcore.api.device.DeviceState
import io.trtc.tuikit.atomicxcore.api.device.DeviceStatus
import io.trtc.tuikit.atomicxcore.api.device.DeviceStore
import io.trtc.tuikit.atomicxcore.api.device.MirrorType
import io.trtc.tuikit.atomicxcore.api.device.NetworkInfo
import io.trtc.tuikit.atomicxcore.api.device.NetworkQuality
import io.trtc.tuikit.atomicxcore.api.device.NetworkType
import io.trtc.tuikit.atomicxcore.api.device.VideoOrientation
import io.trtc.tuikit.atomicxcore.api.device.VideoQuality
import io.trtc.tuikit.atomicxcore.api.view.CameraView
import io.trtc.tuikit.atomicxcore.engine.EngineBridge
import io.trtc.tuikit.atomicxcore.impl.common.ListModifyType
import io.trtc.tuikit.atomicxcore.impl.common.Log

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class DeviceStoreImpl private constructor() : DeviceStore() {

    companion object {
        /**
         * The only instance, because the constructor is private. It is built once, when the
         * companion object is initialized, and building it runs the init block below.
         */
        val shared: DeviceStoreImpl = DeviceStoreImpl()
    }

    /**
     * The starting values here last until the engine sends a matching event.
     */
    private val _microphoneStatus = MutableStateFlow(DeviceStatus.OFF)
    private val _microphoneLastError = MutableStateFlow(DeviceError.NO_ERROR)
    /**
     * Tracks _microphoneVolume: the "microphoneVolume" and "captureVolume" properties both write
     * both flows, so the two always hold the same value after any such event.
     */
    private val _captureVolume = MutableStateFlow(100)
    private val _currentMicVolume = MutableStateFlow(0)
    /**
     * Tracks _speakerVolume the same way: "speakerVolume" and "outputVolume" events write both.
     */
    private val _outputVolume = MutableStateFlow(100)
    private val _cameraStatus = MutableStateFlow(DeviceStatus.OFF)
    private val _cameraLastError = MutableStateFlow(DeviceError.NO_ERROR)
    private val _isFrontCamera = MutableStateFlow(true)
    private val _localMirrorType = MutableStateFlow(MirrorType.AUTO)
    private val _localVideoQuality = MutableStateFlow(VideoQuality.QUALITY_720P)
    private val _currentAudioRoute = MutableStateFlow(AudioRoute.SPEAKERPHONE)
    private val _screenStatus = MutableStateFlow(DeviceStatus.OFF)
    private val _networkInfo = MutableStateFlow(NetworkInfo())
    private val _networkType = MutableStateFlow(NetworkType.UNKNOWN)

    /**
     * The device lists start empty and are changed only by list events merged through
     * applyDeviceListModify.
     */
    private val _microphoneList = MutableStateFlow<List<DeviceInfo>>(emptyList())
    private val _currentMicrophone = MutableStateFlow(DeviceInfo())
    private val _microphoneVolume = MutableStateFlow(100)
    private val _microphoneInputLevel = MutableStateFlow(0)
    private val _cameraList = MutableStateFlow<List<DeviceInfo>>(emptyList())
    private val _currentCamera = MutableStateFlow(DeviceInfo())
    private val _speakerList = MutableStateFlow<List<DeviceInfo>>(emptyList())
    private val _currentSpeaker = MutableStateFlow(DeviceInfo())
    private val _speakerVolume = MutableStateFlow(100)
    private val _speakerOutputLevel = MutableStateFlow(0)

    /**
     * The private flows are declared above, so they exist before any handler can fire. Handlers
     * are subscribed before "DeviceModule.initialize" is sent, so state events sent in reply to
     * initialize already have a subscriber. A failed initialize is only logged and nothing is
     * retried.
     */
    init {
        registerEventHandlers()
        EngineBridge.invokeWithResultHandler(
            "DeviceModule.initialize",
            emptyMap()
        ) { code, message, _ ->
            if (code != 0) {
                Log.getCommonLog("DeviceStoreImpl").error("initialize failed: $code, $message")
            }
        }
    }

    /**
     * Declared after the init block, so it is built once init has run. It only wraps the same
     * flows in read-only views, which keeps all writes inside this class.
     */
    override val deviceState = DeviceState(
        microphoneStatus = _microphoneStatus.asStateFlow(),
        microphoneLastError = _microphoneLastError.asStateFlow(),
        captureVolume = _captureVolume.asStateFlow(),
        currentMicVolume = _currentMicVolume.asStateFlow(),
        outputVolume = _outputVolume.asStateFlow(),
        cameraStatus = _cameraStatus.asStateFlow(),
        cameraLastError = _cameraLastError.asStateFlow(),
        isFrontCamera = _isFrontCamera.asStateFlow(),
        localMirrorType = _localMirrorType.asStateFlow(),
        localVideoQuality = _localVideoQuality.asStateFlow(),
        currentAudioRoute = _currentAudioRoute.asStateFlow(),
        screenStatus = _screenStatus.asStateFlow(),
        networkInfo = _networkInfo.asStateFlow(),
        networkType = _networkType.asStateFlow(),
        microphoneList = _microphoneList.asStateFlow(),
        currentMicrophone = _currentMicrophone.asStateFlow(),
        microphoneVolume = _microphoneVolume.asStateFlow(),
        microphoneInputLevel = _microphoneInputLevel.asStateFlow(),
        cameraList = _cameraList.asStateFlow(),
        currentCamera = _currentCamera.asStateFlow(),
        speakerList = _speakerList.asStateFlow(),
        currentSpeaker = _currentSpeaker.asStateFlow(),
        speakerVolume = _speakerVolume.asStateFlow(),
        speakerOutputLevel = _speakerOutputLevel.asStateFlow()
    )

    /**
     * Sent without waiting for a reply. cameraStatus changes only when the engine later reports
     * it.
     */
    override fun closeLocalCamera() {
        EngineBridge.invoke("DeviceModule.closeLocalCamera", emptyMap())
    }

    override fun closeLocalMicrophone() {
        EngineBridge.invoke("DeviceModule.closeLocalMicrophone", emptyMap())
    }

    /**
     * The completion, which may be null, goes to the bridge unchanged, and the outcome of the open
     * is reported through it. The camera status flows still update only from events.
     */
    override fun openLocalCamera(isFront: Boolean, completion: CompletionHandler?) {
        EngineBridge.invokeWithCompletion(
            "DeviceModule.openLocalCamera",
            mapOf("isFront" to isFront),
            completion
        )
    }

    override fun openLocalMicrophone(completion: CompletionHandler?) {
        EngineBridge.invokeWithCompletion(
            "DeviceModule.openLocalMicrophone",
            emptyMap(),
            completion
        )
    }

    /**
     * Does not clear any local flow here. The values reset only if the engine sends state events
     * afterwards.
     */
    override fun reset() {
        EngineBridge.invoke("DeviceModule.reset", emptyMap())
    }

    /**
     * Sends the enum's integer code. The new route shows up through onCurrentAudioRouteChanged or
     * a "currentAudioRoute" state event.
     */
    override fun setAudioRoute(audioRoute: AudioRoute) {
        EngineBridge.invoke(
            "DeviceModule.setAudioRoute",
            mapOf("route" to audioRoute.value)
        )
    }

    /**
     * The volume is sent as given, with no range check in this class.
     */
    override fun setCaptureVolume(volume: Int) {
        EngineBridge.invoke(
            "DeviceModule.setCaptureVolume",
            mapOf("volume" to volume)
        )
    }

    /**
     * Only deviceId and deviceName reach the engine, through deviceInfoToMap.
     */
    override fun setCurrentCamera(camera: DeviceInfo) {
        EngineBridge.invoke(
            "DeviceModule.setCurrentCamera",
            mapOf("camera" to deviceInfoToMap(camera))
        )
    }

    override fun setCurrentMicrophone(microphone: DeviceInfo) {
        EngineBridge.invoke(
            "DeviceModule.setCurrentMicrophone",
            mapOf("microphone" to deviceInfoToMap(microphone))
        )
    }

    override fun setCurrentSpeaker(speaker: DeviceInfo) {
        EngineBridge.invoke(
            "DeviceModule.setCurrentSpeaker",
            mapOf("speaker" to deviceInfoToMap(speaker))
        )
    }

    /**
     * Its own engine call, but the resulting state event updates both _microphoneVolume and
     * _captureVolume.
     */
    override fun setMicrophoneVolume(volume: Int) {
        EngineBridge.invoke("DeviceModule.setMicrophoneVolume", mapOf("volume" to volume))
    }

    override fun setOutputVolume(volume: Int) {
        EngineBridge.invoke(
            "DeviceModule.setOutputVolume",
            mapOf("volume" to volume)
        )
    }

    override fun setSpeakerVolume(volume: Int) {
        EngineBridge.invoke("DeviceModule.setSpeakerVolume", mapOf("volume" to volume))
    }

    /**
     * The view becomes a native pointer, and that pointer goes to the engine as its toString()
     * text, not as an object.
     */
    override fun startCameraTest(cameraView: CameraView, completion: CompletionHandler?) {
        val viewPointer = EngineBridge.nativeViewToPointer(cameraView)
        EngineBridge.invokeWithCompletion(
            "DeviceModule.startCameraTest",
            mapOf("view" to viewPointer.toString()),
            completion
        )
    }

    /**
     * The interval is sent unchanged. Results arrive as "microphoneInputLevel" state events.
     */
    override fun startMicrophoneTest(interval: Int) {
        EngineBridge.invoke(
            "DeviceModule.startMicrophoneTest",
            mapOf("interval" to interval)
        )
    }

    override fun startScreenShare() {
        EngineBridge.invoke("DeviceModule.startScreenShare", emptyMap())
    }

    /**
     * The path is sent as given and is not checked here.
     */
    override fun startSpeakerTest(filePath: String) {
        EngineBridge.invoke("DeviceModule.startSpeakerTest", mapOf("filePath" to filePath))
    }

    override fun stopCameraTest() {
        EngineBridge.invoke("DeviceModule.stopCameraTest", emptyMap())
    }

    override fun stopMicrophoneTest() {
        EngineBridge.invoke("DeviceModule.stopMicrophoneTest", emptyMap())
    }

    override fun stopScreenShare() {
        EngineBridge.invoke("DeviceModule.stopScreenShare", emptyMap())
    }

    override fun stopSpeakerTest() {
        EngineBridge.invoke("DeviceModule.stopSpeakerTest", emptyMap())
    }

    /**
     * Sends the desired facing. _isFrontCamera updates only from onIsFrontCameraChanged or an
     * "isFrontCamera" state event.
     */
    override fun switchCamera(isFront: Boolean) {
        EngineBridge.invoke("DeviceModule.switchCamera", mapOf("isFront" to isFront))
    }

    override fun switchMirror(mirrorType: MirrorType) {
        EngineBridge.invoke(
            "DeviceModule.switchMirror",
            mapOf("mirrorType" to mirrorType.value)
        )
    }

    /**
     * Quality and orientation go in one call as their integer codes.
     */
    override fun updateVideoQuality(quality: VideoQuality, orientation: VideoOrientation) {
        EngineBridge.invoke(
            "DeviceModule.updateVideoQuality",
            mapOf("quality" to quality.value, "orientation" to orientation.value)
        )
    }

    /**
     * Uses the same two keys that parseDeviceInfo reads, so a device sent to the engine and a
     * device read back share one shape.
     */
    private fun deviceInfoToMap(device: DeviceInfo): Map<String, Any?> = mapOf(
        "deviceId" to device.deviceId,
        "deviceName" to device.deviceName
    )

    /**
     * Ignores the event if the JSON does not parse or "isOpen" is missing or not a Boolean. For
     * example, {"isOpen":true} sets ON. The "cameraStatus" state property writes the same flow.
     */
    private fun handleCameraStateChanged(jsonData: String) {
        val data = EngineBridge.parseJSON(jsonData) ?: return
        val isOpen = data["isOpen"] as? Boolean ?: return
        _cameraStatus.value = if (isOpen) DeviceStatus.ON else DeviceStatus.OFF
    }

    /**
     * Same rules as the camera handler, applied to _microphoneStatus.
     */
    private fun handleMicrophoneStateChanged(jsonData: String) {
        val data = EngineBridge.parseJSON(jsonData) ?: return
        val isOpen = data["isOpen"] as? Boolean ?: return
        _microphoneStatus.value = if (isOpen) DeviceStatus.ON else DeviceStatus.OFF
    }

    /**
     * A missing or non-Boolean "isFront" leaves the flow unchanged.
     */
    private fun handleIsFrontCameraChanged(jsonData: String) {
        val data = EngineBridge.parseJSON(jsonData) ?: return
        val isFront = data["isFront"] as? Boolean ?: return
        _isFrontCamera.value = isFront
    }

    /**
     * Accepts any numeric "route" and truncates it to Int.
     */
    private fun handleCurrentAudioRouteChanged(jsonData: String) {
        val data = EngineBridge.parseJSON(jsonData) ?: return
        val route = (data["route"] as? Number)?.toInt() ?: return
        // A code that matches no AudioRoute entry returns before the assignment, so the flow keeps
        // its old value. The "currentAudioRoute" state property uses AudioRoute.parse instead.
        _currentAudioRoute.value = AudioRoute.entries.find { it.value == route } ?: return
    }

    /**
     * The generic event carries the name of the changed property and, under that same name, the
     * new value, for example {"property":"cameraStatus","cameraStatus":1}. An unknown property
     * name matches no branch and is ignored.
     */
    private fun handleStateChanged(jsonData: String) {
        val data = EngineBridge.parseJSON(jsonData) ?: return
        val property = data["property"] as? String ?: return

        when (property) {
            "microphoneStatus" -> {
                // Each branch returns early when the value is missing or has the wrong type, and
                // leaves its flow untouched.
                val value = intOf(data, property) ?: return
                _microphoneStatus.value = DeviceStatus.parse(value)
            }

            "microphoneLastError" -> {
                val value = intOf(data, property) ?: return
                _microphoneLastError.value = DeviceError.parse(value)
            }

            "currentMicVolume" -> {
                val value = intOf(data, property) ?: return
                _currentMicVolume.value = value
            }

            "cameraStatus" -> {
                val value = intOf(data, property) ?: return
                _cameraStatus.value = DeviceStatus.parse(value)
            }

            "cameraLastError" -> {
                val value = intOf(data, property) ?: return
                _cameraLastError.value = DeviceError.parse(value)
            }

            "isFrontCamera" -> {
                // This property is read as a Boolean, unlike the numeric codes around it.
                val value = data[property] as? Boolean ?: return
                _isFrontCamera.value = value
            }

            "localMirrorType" -> {
                val value = intOf(data, property) ?: return
                _localMirrorType.value = MirrorType.parse(value)
            }

            "localVideoQuality" -> {
                val value = intOf(data, property) ?: return
                _localVideoQuality.value = VideoQuality.parse(value)
            }

            "currentAudioRoute" -> {
                val value = intOf(data, property) ?: return
                _currentAudioRoute.value = AudioRoute.parse(value)
            }

            "screenStatus" -> {
                val value = intOf(data, property) ?: return
                _screenStatus.value = DeviceStatus.parse(value)
            }

            "networkInfo" -> {
                // Takes a nested map. The cast assumes string keys, and parseNetworkInfo falls
                // back to defaults for any field of the wrong type.
                val value = data[property] as? Map<*, *> ?: return
                @Suppress("UNCHECKED_CAST")
                _networkInfo.value = parseNetworkInfo(value as Map<String, Any?>)
            }

            "networkType" -> {
                val value = intOf(data, property) ?: return
                _networkType.value = NetworkType.parse(value)
            }

            "microphoneList" -> {
                // If the value is not a list, the event is dropped. Otherwise the parsed list is
                // merged according to the event's listModifyType.
                val list = parseDeviceInfoList(data[property]) ?: return
                _microphoneList.value = applyDeviceListModify(_microphoneList.value, data, list)
            }

            "currentMicrophone" -> {
                val map = data[property] as? Map<*, *> ?: return
                @Suppress("UNCHECKED_CAST")
                _currentMicrophone.value = parseDeviceInfo(map as Map<String, Any?>)
            }

            "microphoneVolume", "captureVolume" -> {
                // Either property name updates both volume flows, which keeps them in step.
                val value = intOf(data, property) ?: return
                _captureVolume.value = value
                _microphoneVolume.value = value
            }

            "microphoneInputLevel" -> {
                val value = intOf(data, property) ?: return
                _microphoneInputLevel.value = value
            }

            "cameraList" -> {
                val list = parseDeviceInfoList(data[property]) ?: return
                _cameraList.value = applyDeviceListModify(_cameraList.value, data, list)
            }

            "currentCamera" -> {
                val map = data[property] as? Map<*, *> ?: return
                @Suppress("UNCHECKED_CAST")
                _currentCamera.value = parseDeviceInfo(map as Map<String, Any?>)
            }

            "speakerList" -> {
                val list = parseDeviceInfoList(data[property]) ?: return
                _speakerList.value = applyDeviceListModify(_speakerList.value, data, list)
            }

            "currentSpeaker" -> {
                val map = data[property] as? Map<*, *> ?: return
                @Suppress("UNCHECKED_CAST")
                _currentSpeaker.value = parseDeviceInfo(map as Map<String, Any?>)
            }

            "speakerVolume", "outputVolume" -> {
                val value = intOf(data, property) ?: return
                _outputVolume.value = value
                _speakerVolume.value = value
            }

            "speakerOutputLevel" -> {
                val value = intOf(data, property) ?: return
                _speakerOutputLevel.value = value
            }
        }
    }

    /**
     * Any Number is accepted and truncated by toInt, so 3.7 becomes 3. A missing key or a
     * non-number gives null, and the callers treat that as "ignore the event".
     */
    private fun intOf(data: Map<String, Any>, key: String): Int? {
        return (data[key] as? Number)?.toInt()
    }

    /**
     * A missing or non-string field becomes an empty string rather than failing.
     */
    private fun parseDeviceInfo(map: Map<String, Any?>): DeviceInfo {
        return DeviceInfo(
            deviceId = map["deviceId"] as? String ?: "",
            deviceName = map["deviceName"] as? String ?: ""
        )
    }

    /**
     * Returns null only when the value is not a list. Items that are not maps are dropped
     * silently, so a list of only bad items yields an empty list.
     */
    private fun parseDeviceInfoList(value: Any?): List<DeviceInfo>? {
        val raw = value as? List<*> ?: return null
        return raw.mapNotNull { item ->
            @Suppress("UNCHECKED_CAST")
            (item as? Map<String, Any?>)?.let { parseDeviceInfo(it) }
        }
    }

    // Merges a device list update into the current list according to its "listModifyType".
    private fun applyDeviceListModify(
        current: List<DeviceInfo>,
        data: Map<String, Any>,
        payload: List<DeviceInfo>
    ): List<DeviceInfo> {
        return when (ListModifyType.fromValue((data["listModifyType"] as? Number)?.toInt())) {
            // The payload replaces the whole list. An empty FULL payload clears it.
            ListModifyType.FULL -> payload
            // Only devices already in the list are updated, and the current order is kept. Payload
            // ids not yet present are dropped. For example, [A,B] with [B'] gives [A,B']. If the
            // payload repeats an id, the last copy wins.
            ListModifyType.REPLACE -> {
                val delta = payload.associateBy { it.deviceId }
                current.map { delta[it.deviceId] ?: it }
            }
            // Keyed by deviceId. Same-id entries are overwritten in their existing position and
            // new ids are added at the end, so [A,B] plus [B',C] gives [A,B',C]. Duplicate ids
            // already in the current list collapse to one.
            ListModifyType.ADD -> (current.associateBy { it.deviceId } + payload.associateBy { it.deviceId }).values.toList()
            // Removes every current entry whose id appears in the payload. Ids that are not
            // present are ignored, so [A,B,C] minus [B,X] gives [A,C].
            ListModifyType.REMOVE -> {
                val target = payload.map { it.deviceId }.toSet()
                current.filterNot { target.contains(it.deviceId) }
            }
            // The list is left as it is.
            ListModifyType.NONE -> current
        }
    }

    /**
     * Any field that is missing or has the wrong type falls back to an empty string, UNKNOWN or 0,
     * so a malformed map still yields a complete NetworkInfo.
     */
    private fun parseNetworkInfo(map: Map<String, Any?>): NetworkInfo {
        return NetworkInfo(
            userID = map["userID"] as? String ?: "",
            quality = (map["quality"] as? Number)?.let { NetworkQuality.parse(it.toInt()) }
                ?: NetworkQuality.UNKNOWN,
            upLoss = (map["upLoss"] as? Number)?.toInt() ?: 0,
            downLoss = (map["downLoss"] as? Number)?.toInt() ?: 0,
            delay = (map["delay"] as? Number)?.toInt() ?: 0
        )
    }

    /**
     * Camera, microphone, front-camera and audio-route state each have a dedicated event and can
     * also arrive as generic stateChanged properties. Both paths write the same flows, so the
     * event handled last sets the value. The first callback argument is unused.
     */
    private fun registerEventHandlers() {
        EngineBridge.subscribe("DeviceModule.onCameraStateChanged") { _, jsonData ->
            handleCameraStateChanged(jsonData)
        }
        EngineBridge.subscribe("DeviceModule.onMicrophoneStateChanged") { _, jsonData ->
            handleMicrophoneStateChanged(jsonData)
        }
        EngineBridge.subscribe("DeviceModule.onIsFrontCameraChanged") { _, jsonData ->
            handleIsFrontCameraChanged(jsonData)
        }
        EngineBridge.subscribe("DeviceModule.onCurrentAudioRouteChanged") { _, jsonData ->
            handleCurrentAudioRouteChanged(jsonData)
        }
        EngineBridge.subscribe("DeviceModule.stateChanged") { _, jsonData ->
            handleStateChanged(jsonData)
        }
    }
}
