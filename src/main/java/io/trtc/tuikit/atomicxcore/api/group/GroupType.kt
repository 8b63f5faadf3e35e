package io.trtc.tuikit.atomicxcore.api.group

/** Group type, with the SDK's type strings. */
enum class GroupType(val value: String) {
    WORK("Work"),
    PUBLIC("Public"),
    MEETING("Meeting"),
    AVCHATROOM("AVChatRoom"),
    COMMUNITY("Community");

    companion object {
        /** Unknown or null types give WORK. */
        @JvmStatic
        fun parse(value: String?): GroupType = entries.find { it.value == value } ?: WORK
    }
}
