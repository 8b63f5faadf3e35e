package io.trtc.tuikit.chat.uikit.components.common.uicustom

import android.content.Context

/**
 * An item a customizer can add or replace; the ID names it.
 */
interface CustomItem {
    val ID: String
}

/**
 * What a customizer gets to know about where its items are shown.
 */
interface EditorContext {
    val androidContext: Context
}

/**
 * Edits a list of items in place of its defaults.
 */
fun interface Customizer<C : EditorContext, T : CustomItem> {
    fun customize(editor: CustomEditor<C, T>)
}
