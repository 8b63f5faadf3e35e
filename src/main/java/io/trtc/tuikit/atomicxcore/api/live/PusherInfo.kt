package io.trtc.tuikit.atomicxcore.api.live

/**
 * createTime is the only val; every other field can be reassigned.
 */
data class PusherInfo(
    /**
     * Room ID
     */
    var liveID: String = "",

    /**
     * Room name
     */
    var liveName: String = "",

    /**
     * Room cover picture
     */
    var coverURL: String = "",

    /**
     * Room background image
     */
    var backgroundURL: String = "",

    /**
     * Room notice
     */
    var notice: String = "",

    /**
     * Creation timestamp (read-only)
     */
    val createTime: Long = 0L,

    /**
     * Room category ID list
     */
    var categoryList: List<Int> = emptyList(),

    /**
     * Whether this room is visible in the public room list
     */
    var isPublicVisible: Boolean = true,

    /**
     * Custom extended field
     */
    var metaData: Map<String, String> = emptyMap()
) {
    /**
     * Each flag except NONE is a single bit, so flags OR into one mask, e.g. LIVE_NAME or NOTICE
     * gives 3. NONE adds nothing to a mask.
     */
    enum class ModifyFlag(val rawValue: Int) {
        NONE(0),
        LIVE_NAME(1 shl 0),
        NOTICE(1 shl 1),
        IS_PUBLIC_VISIBLE(1 shl 5),
        COVER_URL(1 shl 7),
        BACKGROUND_URL(1 shl 8),
        CATEGORY_LIST(1 shl 9),
        META_DATA(1 shl 12)
    }
}
