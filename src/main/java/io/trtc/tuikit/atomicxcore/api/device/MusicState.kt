/*
 * Bundles the observable music-playback values (URL, status, progress, total duration and volume)
 * as StateFlow fields in one data class.
 */
package io.trtc.tuikit.atomicxcore.api.device

import kotlinx.coroutines.flow.StateFlow

data class MusicState(
    val playURL: StateFlow<String?>,
    val playStatus: StateFlow<MusicPlayStatus>,
    val playProgress: StateFlow<Int>,
    val totalDuration: StateFlow<Int>,
    val musicVolume: StateFlow<Int>
) {
    /**
     * Combines the five flows' own hash codes in declaration order using the multiply-by-31
     * scheme, so it hashes the StateFlow objects rather than the values they currently hold.
     */
    override fun hashCode(): Int {
        var result = playURL.hashCode()
        result = 31 * result + playStatus.hashCode()
        result = 31 * result + playProgress.hashCode()
        result = 31 * result + totalDuration.hashCode()
        result = 31 * result + musicVolume.hashCode()
        return result
    }

    override fun toString(): String {
        return "MusicState(" +
                "playURL=" + playURL +
                ", playStatus=" + playStatus +
                ", playProgress=" + playProgress +
                ", totalDuration=" + totalDuration +
                ", musicVolume=" + musicVolume +
                ')'
    }
}
