/*
 * Callbacks a pusher's host receives for errors, for being kicked out and for the live ending.
 * Every callback is an empty open method, so a subclass overrides only what it handles. The nested
 * enums turn raw integer codes into reasons through parse, and PusherSummary carries the totals
 * for the finished live.
 */
package io.trtc.tuikit.atomicxcore.api.live

abstract class PusherListener {

    open fun pusherError(code: PusherCode, message: String) {}

    open fun kickedOut(reason: KickedOutReason, message: String) {}

    /**
     * @param reason 结束原因：0 房主主动结束；1 服务器主动结束
     * @param summary 直播结束时的汇总统计数据
     */
    open fun liveEnded(reason: EndedReason, summary: PusherSummary?) {}

    enum class EndedReason(val value: Int) {
        /** 房主主动结束直播 */
        ENDED_BY_HOST(0),
        /** 服务器主动结束直播 */
        ENDED_BY_SERVER(1);

        companion object {
            /**
             * The map is built once per enum. For example, parse(7) finds no entry and returns
             * ENDED_BY_HOST, so any unknown code reads as host-ended.
             */
            private val valueMap = entries.associateBy { it.value }
            @JvmStatic
            fun parse(value: Int): EndedReason = valueMap[value] ?: ENDED_BY_HOST
        }
    }

    enum class KickedOutReason(val value: Int) {
        /** 被管理员踢出 */
        BY_ADMIN(0),
        /** 账号在其他设备登录导致被踢 */
        BY_LOGGED_ON_OTHER_DEVICE(1),
        /** 服务器踢出 */
        BY_SERVER(2),
        /** 网络断开导致被踢 */
        FOR_NETWORK_DISCONNECTED(3),
        /** 频道过期 */
        FOR_LIVE_CHANNEL_EXPIRED(4);

        companion object {
            /**
             * In the same way, any code outside 0..4 parses to BY_ADMIN.
             */
            private val valueMap = entries.associateBy { it.value }
            @JvmStatic
            fun parse(value: Int): KickedOutReason = valueMap[value] ?: BY_ADMIN
        }
    }

    /**
     * Every total defaults to 0, and liveEnded may pass null instead of a summary.
     */
    data class PusherSummary(
        /** 累计观看人数 */
        val totalViewers: Int = 0,
        /** 累计送礼次数 */
        val totalGiftsSent: Int = 0,
        /** 累计礼物金额（金币） */
        val totalGiftCoins: Int = 0,
        /** 累计送礼人数 */
        val totalUniqueGiftSenders: Int = 0,
        /** 累计点赞数 */
        val totalLikesReceived: Int = 0,
        /** 累计消息条数 */
        val totalMessageCount: Int = 0,
        /** 本场直播时长 */
        val liveDuration: Int = 0,
    )
}
