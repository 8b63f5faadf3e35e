/*
 * Holds one user's network metrics, defaulting to excellent quality with zero loss and delay.
 */
package io.trtc.tuikit.atomicxcore.api.device

data class NetworkInfo(
    val userID: String = "",
    val quality: NetworkQuality = NetworkQuality.EXCELLENT,
    val upLoss: Int = 0,
    val downLoss: Int = 0,
    val delay: Int = 0
) {
    /**
     * Folds the five fields in declaration order with multiplier 31, matching the fields
     * data-class equality compares.
     */
    override fun hashCode(): Int {
        var result = userID.hashCode()
        result = 31 * result + quality.hashCode()
        result = 31 * result + upLoss
        result = 31 * result + downLoss
        result = 31 * result + delay
        return result
    }

    override fun toString(): String {
        return "NetworkInfo(userID=$userID, quality=$quality, upLoss=$upLoss, downLoss=$downLoss, delay=$delay)"
    }
}
