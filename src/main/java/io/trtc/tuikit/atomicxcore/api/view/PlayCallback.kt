/*
 * Declares callbacks for the loading, playing and error states of a user's playback.
 */
package io.trtc.tuikit.atomicxcore.api.view

interface PlayCallback {
    fun onLoading(userId: String)

    fun onPlaying(userId: String)

    fun onPlayError(userId: String, error: Int?, message: String)
}
