package io.trtc.tuikit.chat.uikit.components.widgets

/**
 * Size variants for the switch.
 */
enum class SwitchSize(
    val widthDp: Float,
    val heightDp: Float,
    val thumbSizeDp: Float,
    val paddingDp: Float,
    val textSizeSp: Float
) {
    /** Small switch. */
    S(
        widthDp = 26f,
        heightDp = 16f,
        thumbSizeDp = 12f,
        paddingDp = 2f,
        textSizeSp = 10f
    ),

    /** Medium switch. */
    M(
        widthDp = 32f,
        heightDp = 20f,
        thumbSizeDp = 15f,
        paddingDp = 2.5f,
        textSizeSp = 12f
    ),

    /** Large switch. */
    L(
        widthDp = 48f,
        heightDp = 28f,
        thumbSizeDp = 24f,
        paddingDp = 2f,
        textSizeSp = 14f
    )
}
