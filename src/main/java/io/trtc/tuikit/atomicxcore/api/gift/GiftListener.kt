package io.trtc.tuikit.atomicxcore.api.gift

import io.trtc.tuikit.atomicxcore.api.live.LiveUserInfo

/**
 * Gift Event Listener
 *
 * Receives gift events of a live stream from the gift store.
 *
 */
abstract class GiftListener {

    /**
     * @deprecated Use [onReceiveGiftWithReceiver] instead.
     */
    @Deprecated("Use onReceiveGiftWithReceiver instead.")
    open fun onReceiveGift(liveID: String, gift: Gift, count: Int, sender: LiveUserInfo) {

    }

    /**
     * Triggered when someone in the live stream sends a gift
     *
     * @param liveID Live stream ID
     * @param gift Gift info
     * @param count Gift quantity
     * @param sender Sender info
     * @param receiver Receiver info, may be null
     */
    open fun onReceiveGiftWithReceiver(liveID: String, gift: Gift, count: Int, sender: LiveUserInfo, receiver: LiveUserInfo?) {

    }

}
