/*
 * Holds one ARGB int per colour role of a theme; LIGHT is the only predefined set, and ThemeStore
 * starts from it.
 */
package io.trtc.tuikit.atomicx.theme.tokens

/**
 * Colour roles of a theme, as ARGB ints.
 */
data class ColorTokens(
    val bgColorDefault: Int,
    val bgColorOperate: Int,
    val bgColorTopBar: Int,
    val bgColorMask: Int,
    val bgColorBubbleReciprocal: Int,
    val textColorPrimary: Int,
    val textColorSecondary: Int,
    val textColorButton: Int,
    val textColorError: Int,
    val textColorLink: Int,
    val strokeColorPrimary: Int,
    val buttonColorPrimaryDefault: Int,
    val buttonColorPrimaryHover: Int,
    val buttonColorPrimaryActive: Int,
    val buttonColorSecondaryDefault: Int,
    val buttonColorHangupDefault: Int,
) {
    companion object {
        /**
         * Each value is written as a Long literal with full alpha, because anything above
         * 0x7FFFFFFF does not fit an Int literal, and toInt() then keeps the same 32 bits; for
         * example 0xFFFFFFFF becomes -1, which is opaque white.
         */
        val LIGHT = ColorTokens(
            bgColorDefault = 0xFFFFFFFF.toInt(),
            bgColorOperate = 0xFFF2F3F5.toInt(),
            bgColorTopBar = 0xFFF7F8FA.toInt(),
            bgColorMask = 0xFF000000.toInt(),
            bgColorBubbleReciprocal = 0xFFF2F3F5.toInt(),
            textColorPrimary = 0xFF1A1A1A.toInt(),
            textColorSecondary = 0xFF8A8F99.toInt(),
            textColorButton = 0xFFFFFFFF.toInt(),
            textColorError = 0xFFE5484D.toInt(),
            textColorLink = 0xFF1C66E5.toInt(),
            strokeColorPrimary = 0xFFE4E6EB.toInt(),
            buttonColorPrimaryDefault = 0xFF1C66E5.toInt(),
            buttonColorPrimaryHover = 0xFF4086FF.toInt(),
            buttonColorPrimaryActive = 0xFF144FB3.toInt(),
            buttonColorSecondaryDefault = 0xFFF0F2F5.toInt(),
            buttonColorHangupDefault = 0xFFE5484D.toInt(),
        )
    }
}
