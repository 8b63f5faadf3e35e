/*
 * Holds the settings passed to scheduleRoom and updateScheduledRoom, whose modifyFlagList names
 * the fields an update touches. ModifyFlag gives each of those fields its own bit.
 */
package io.trtc.tuikit.atomicxcore.api.room

/**
 * Scheduled upcoming room options
 *
 */
data class ScheduleRoomOptions(
    var roomName: String = "",
    var password: String = "",
    var scheduleStartTime: Int = 0,
    var scheduleEndTime: Int = 0,
    var reminderSecondsBeforeStart: Int = 0,
    var scheduleAttendees: List<String> = emptyList(),
    var isAllMicrophoneDisabled: Boolean = false,
    var isAllCameraDisabled: Boolean = false,
    var isAllScreenShareDisabled: Boolean = false,
    var isAllMessageDisabled: Boolean = false
) {
    /**
     * Room field modification flags
     */
    enum class ModifyFlag(val value: UInt) {
        /**
         * 1u shl 0, 1 and 2 give 1, 2 and 4, distinct bits whose OR is 7.
         */
        ROOM_NAME(1u shl 0),              // Room name
        SCHEDULE_START_TIME(1u shl 1),    // Start time
        SCHEDULE_END_TIME(1u shl 2)       // End time
    }
}
