/*
 * Plays looping call tones, either the bundled dial tone, the bundled ringtone or a custom bell
 * file, through one shared MediaPlayer. Both start methods go through play, which does nothing
 * while another tone holds the player. Callers must call stopAll before switching tones, because
 * stopAll is the only thing that clears the player.
 */
package com.tencent.qcloud.tuikit.tuicallkit.call

import android.media.MediaPlayer

import com.tencent.qcloud.tuikit.tuicallkit.R
import com.tencent.qcloud.tuikit.tuicallkit.common.CallKitContext
import com.tencent.qcloud.tuikit.tuicallkit.common.CallKitLogger

object Ringtone {
    private val logger = CallKitLogger.getLogger("Ringtone")
    /**
     * Non-null only while a tone is playing; play sets it only after start succeeds.
     */
    private var player: MediaPlayer? = null

    fun startDialTone() {
        play(rawRes = R.raw.phone_dialing)
    }

    fun startRinging() {
        // Mute mode skips ringing entirely, even the bundled tone.
        if (!CallKitConfig.shared.enableMuteMode) {
            val bellPath = CallKitConfig.shared.callingBellPath
            // Fall back to the bundled ringtone when no custom bell is set or it fails to play.
            if (bellPath.isNotEmpty() && play(filePath = bellPath)) {
                return
            }
            play(rawRes = R.raw.phone_ringing)
        }
    }

    fun stopAll() {
        try {
            // Stopping a player in the wrong state throws; the warning is logged and release still
            // runs.
            player?.stop()
        } catch (e: IllegalStateException) {
            logger.warn("ringtone stop in illegal state")
        }
        player?.release()
        player = null
    }

    private fun play(rawRes: Int? = null, filePath: String? = null): Boolean {
        // A tone is already playing, so this tone is refused and the current one keeps going.
        if (player != null) return false

        val mediaPlayer = MediaPlayer()
        try {
            if (rawRes != null) {
                // openRawResourceFd may return null, which counts as a failed play.
                val afd = CallKitContext.requireContext().resources.openRawResourceFd(rawRes)
                    ?: return false
                mediaPlayer.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                afd.close()
            } else if (filePath != null) {
                mediaPlayer.setDataSource(filePath)
            } else {
                return false
            }

            // Looping keeps the tone going until stopAll.
            mediaPlayer.isLooping = true
            mediaPlayer.prepare()
            mediaPlayer.start()
            player = mediaPlayer
            return true
        } catch (e: Exception) {
            logger.warn("ringtone play failed: ${e.javaClass.simpleName}")
            // A player that failed setup or start is released here and never stored.
            mediaPlayer.release()
        }
        return false
    }
}
