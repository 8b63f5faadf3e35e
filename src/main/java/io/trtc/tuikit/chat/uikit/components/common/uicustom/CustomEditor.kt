package io.trtc.tuikit.chat.uikit.components.common.uicustom

/**
 * Starts from the default items; add appends, replace swaps the item with that ID (none found:
 * nothing changes). build returns the edited list.
 */
class CustomEditor<C : EditorContext, T : CustomItem>(
    val context: C,
    items: List<T>,
) {
    private val items = items.toMutableList()

    fun add(item: T) {
        items.add(item)
    }

    fun replace(id: String, transform: (T) -> T) {
        val index = items.indexOfFirst { it.ID == id }
        if (index >= 0) items[index] = transform(items[index])
    }

    fun build(): List<T> = items.toList()
}
