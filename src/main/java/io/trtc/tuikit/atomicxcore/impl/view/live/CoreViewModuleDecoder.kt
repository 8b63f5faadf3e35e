/*
 * Turns JSON from the engine into seat layouts and per-user audio or video state changes. The
 * String entry points parse text into a JSONObject and return null on empty or malformed input.
 * They then hand off to the JSONObject overloads, which use the decode helpers for canvas, region,
 * seat and seat user. Apart from a required userId on state changes and the seatList property on
 * layouts, missing fields fall back to defaults, so a partly filled object still yields a value.
 */
package io.trtc.tuikit.atomicxcore.impl.view.live

import io.trtc.tuikit.atomicxcore.api.device.DeviceStatus
import io.trtc.tuikit.atomicxcore.api.live.LiveCanvas
import io.trtc.tuikit.atomicxcore.api.live.RegionInfo
import io.trtc.tuikit.atomicxcore.api.live.Role
import io.trtc.tuikit.atomicxcore.api.live.SeatInfo
import io.trtc.tuikit.atomicxcore.api.live.SeatUserInfo
import io.trtc.tuikit.atomicxcore.api.live.SuspendStatus
import io.trtc.tuikit.atomicxcore.impl.common.Log
import org.json.JSONArray
import org.json.JSONObject

internal object CoreViewModuleDecoder {

    private val logger = Log.getLiveLog("CoreViewModuleDecoder")

    /**
     * Width and height are read as numbers and truncated, so w=720.9 becomes 720. An absent
     * templateID falls back to 600.
     */
    fun decodeLiveCanvas(dict: JSONObject): LiveCanvas {
        return LiveCanvas(
            w = dict.optDouble("w", 0.0).toInt(),
            h = dict.optDouble("h", 0.0).toInt(),
            templateID = dict.optInt("templateID", 600)
        )
    }

    /**
     * Delegates straight to parseVideoStateChange, so both return null for the same inputs.
     */
    fun decodeOnUserVideoStatusChange(json: String?): VideoStateChange? {
        return parseVideoStateChange(json)
    }

    /**
     * Coordinates and size are truncated from doubles as in the canvas; zorder defaults to 0.
     */
    fun decodeRegionInfo(dict: JSONObject): RegionInfo {
        return RegionInfo(
            x = dict.optDouble("x", 0.0).toInt(),
            y = dict.optDouble("y", 0.0).toInt(),
            w = dict.optDouble("w", 0.0).toInt(),
            h = dict.optDouble("h", 0.0).toInt(),
            zorder = dict.optInt("zorder", 0)
        )
    }

    /**
     * A seat with no region gets a default RegionInfo. A seat with no userInfo is decoded from an
     * empty object, so it still carries a SeatUserInfo filled with defaults.
     */
    fun decodeSeatInfo(dict: JSONObject): SeatInfo {
        val regionDict = dict.optJSONObject("region")
        val regionInfo = regionDict?.let { decodeRegionInfo(it) } ?: RegionInfo()

        val userInfoDict = dict.optJSONObject("userInfo")
        val userSeatInfo = decodeSeatUserInfo(userInfoDict ?: JSONObject())

        // isLocked accepts a boolean or a number, and only the number 1 counts as locked: 1 gives
        // true, 2 gives false, and a string such as "true" also gives false.
        val isLocked = if (dict.has("isLocked")) {
            when (val value = dict.opt("isLocked")) {
                is Boolean -> value
                is Number -> value.toInt() == 1
                else -> false
            }
        } else {
            false
        }

        return SeatInfo(
            index = dict.optInt("index", 0),
            isLocked = isLocked,
            userInfo = userSeatInfo,
            region = regionInfo,
            isFeaturedHost = dict.optBoolean("isFeaturedHost", false)
        )
    }

    /**
     * Each enum field is parsed only when its key is present; absent keys give GENERAL_USER, OFF
     * and NONE directly. The allow flags default to true and the text fields to empty strings. The
     * user key here is userID, unlike the userId read by the state-change parsers.
     */
    fun decodeSeatUserInfo(dict: JSONObject): SeatUserInfo {
        val role = if (dict.has("role")) {
            Role.parse(dict.optInt("role", Role.GENERAL_USER.value))
        } else {
            Role.GENERAL_USER
        }

        val microphoneStatus = if (dict.has("microphoneStatus")) {
            DeviceStatus.parse(dict.optInt("microphoneStatus", DeviceStatus.OFF.value))
        } else {
            DeviceStatus.OFF
        }

        val cameraStatus = if (dict.has("cameraStatus")) {
            DeviceStatus.parse(dict.optInt("cameraStatus", DeviceStatus.OFF.value))
        } else {
            DeviceStatus.OFF
        }

        val userSuspendStatus = if (dict.has("userSuspendStatus")) {
            SuspendStatus.parse(dict.optInt("userSuspendStatus", SuspendStatus.NONE.value))
        } else {
            SuspendStatus.NONE
        }

        val userId = dict.optString("userID", "")
        val userName = dict.optString("userName", "")
        val avatarURL = dict.optString("avatarURL", "")
        val liveID = dict.optString("liveID", "")
        val allowOpenMicrophone = dict.optBoolean("allowOpenMicrophone", true)
        val allowOpenCamera = dict.optBoolean("allowOpenCamera", true)

        return SeatUserInfo(
            userID = userId,
            userName = userName,
            avatarURL = avatarURL,
            role = role,
            liveID = liveID,
            microphoneStatus = microphoneStatus,
            allowOpenMicrophone = allowOpenMicrophone,
            cameraStatus = cameraStatus,
            allowOpenCamera = allowOpenCamera,
            suspendStatus = userSuspendStatus
        )
    }

    /**
     * Null or empty text returns null at once; invalid JSON is caught and also gives null.
     */
    fun parseAudioStateChange(jsonStr: String?): AudioStateChange? {
        if (jsonStr.isNullOrEmpty()) return null
        return try {
            parseAudioStateChange(JSONObject(jsonStr))
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Empty or malformed text makes JSONObject throw, which is caught and turned into null.
     */
    fun parseSeatLayout(jsonStr: String): SeatLayout? {
        return try {
            parseSeatLayout(JSONObject(jsonStr))
        } catch (e: Exception) {
            null
        }
    }

    fun parseVideoStateChange(jsonStr: String?): VideoStateChange? {
        if (jsonStr.isNullOrEmpty()) return null
        return try {
            parseVideoStateChange(JSONObject(jsonStr))
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Only objects whose property is seatList are layouts, and the list and canvas sit inside a
     * nested seatList object. For example, {property:seatList, seatList:{seatList:[{index:0},7]}}
     * yields one seat, because the non-object entry 7 is skipped.
     */
    fun parseSeatLayout(dict: JSONObject): SeatLayout? {
        val property = dict.optString("property", "")
        if (property != "seatList") return null

        logger.info("parseSeatLayout dict=$dict")

        val seatListContainer = dict.optJSONObject("seatList") ?: return null
        // A missing inner array gives an empty seat list rather than null.
        val seatArray = seatListContainer.optJSONArray("seatList") ?: JSONArray()

        val seatList = mutableListOf<SeatInfo>()
        for (i in 0 until seatArray.length()) {
            val seatDict = seatArray.optJSONObject(i) ?: continue
            seatList.add(decodeSeatInfo(seatDict))
        }

        val canvasDict = seatListContainer.optJSONObject("canvas")
        // An absent canvas decodes from an empty object, giving w=0, h=0 and templateID 600.
        val canvas = decodeLiveCanvas(canvasDict ?: JSONObject())

        return SeatLayout(
            canvas = canvas,
            seatList = seatList
        )
    }

    /**
     * A missing or empty userId rejects the whole event; hasAudio defaults to false and reason to
     * 0.
     */
    fun parseAudioStateChange(dict: JSONObject): AudioStateChange? {
        if (!dict.has("userId")) return null
        val userId = dict.optString("userId", "")
        if (userId.isEmpty()) return null

        val hasAudio = dict.optBoolean("hasAudio", false)
        val reason = dict.optInt("reason", 0)

        return AudioStateChange(
            userId = userId,
            hasAudio = hasAudio,
            reason = reason
        )
    }

    /**
     * Same rule as for audio: no usable userId means null. hasVideo, streamType and reason default
     * to false, 0 and 0.
     */
    fun parseVideoStateChange(dict: JSONObject): VideoStateChange? {
        if (!dict.has("userId")) return null
        val userId = dict.optString("userId", "")
        if (userId.isEmpty()) return null

        val hasVideo = dict.optBoolean("hasVideo", false)
        val streamType = dict.optInt("streamType", 0)
        val reason = dict.optInt("reason", 0)

        return VideoStateChange(
            userId = userId,
            hasVideo = hasVideo,
            streamType = streamType,
            reason = reason
        )
    }
}
