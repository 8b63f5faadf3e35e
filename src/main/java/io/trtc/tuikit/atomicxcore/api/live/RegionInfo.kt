package io.trtc.tuikit.atomicxcore.api.live

/**
 * Fields are var, so an instance can be modified in place.
 */
data class RegionInfo(
    /** 区域距左边距离 */
    var x: Int = 0,
    /** 区域距顶部高度 */
    var y: Int = 0,
    /** 区域宽度 */
    var w: Int = 0,
    /** 区域高度 */
    var h: Int = 0,
    /** 区域层级 */
    var zorder: Int = 0,
)
