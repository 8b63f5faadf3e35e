/*
 * Player facade that passes every call straight to a private AtomicPlayerImpl, so each
 * AtomicPlayer instance has its own implementation. No method here adds logic or keeps state of
 * its own. Setup calls such as setView, addListener and setRenderRotation act on the same impl
 * that later startPlay, joinChannel or switchStream calls use.
 */
package io.trtc.tuikit.atomicxcore.api.live

import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.view.AtomicLiveView
import io.trtc.tuikit.atomicxcore.impl.live.AtomicPlayerImpl

class AtomicPlayer {
    private val impl = AtomicPlayerImpl()
    
    fun addListener(listener: PlayerListener?) {
        impl.addListener(listener)
    }

    fun enableReceiveSeiMessage(enable: Boolean, payloadType: Int) {
        impl.enableReceiveSeiMessage(enable, payloadType)
    }
    
    /**
     * Reads the implementation's state property on each call and caches nothing.
     */
    fun getState(): PlayerState {
        return impl.state
    }
    
    /**
     * The completion may be left out; it is then passed on as null.
     */
    fun joinChannel(liveID: String, completion: CompletionHandler? = null) {
        impl.joinChannel(liveID, completion)
    }
    
    fun leaveChannel() {
        impl.leaveChannel()
    }
    
    fun removeListener(listener: PlayerListener?) {
        impl.removeListener(listener)
    }

    fun setRenderRotation(rotation: PlayerRenderRotation) {
        impl.setRenderRotation(rotation)
    }

    fun setView(view: AtomicLiveView) {
        impl.setView(view)
    }

    fun setVolume(volume: Int) {
        impl.setVolume(volume)
    }

    /**
     * A null callback is passed through unchanged, as in joinChannel and switchStream.
     */
    fun snapshot(callback: SnapshotCallback? = null) {
        impl.snapshot(callback)
    }

    fun startPlay(url: String) {
        impl.startPlay(url)
    }

    fun stopPlay() {
        impl.stopPlay()
    }

    fun enableAdvancedFeature(key: String, value: Any) {
        impl.enableAdvancedFeature(key, value)
    }

    fun switchStream(url: String, completion: CompletionHandler? = null) {
        impl.switchStream(url, completion)
    }
}
