package io.trtc.tuikit.albumpickercore.api

/** How strongly picked media is re-encoded before sending. */
enum class CompressQuality { LOW, STANDARD, HIGH, ORIGINAL }
