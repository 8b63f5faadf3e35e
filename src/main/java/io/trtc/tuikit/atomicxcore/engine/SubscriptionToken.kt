package io.trtc.tuikit.atomicxcore.engine

/**
 * Token for managing event subscription lifecycle.
 * Use with [EngineBridge.unsubscribe] to cancel the subscription.
 *
 * data class auto-generates equals() and hashCode(), enabling use as Map key.
 */
data class SubscriptionToken(
    val event: String,
    val handler: (String, String) -> Unit
)
