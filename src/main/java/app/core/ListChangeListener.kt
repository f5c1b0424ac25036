package app.core

import androidx.recyclerview.widget.AsyncListDiffer

/**
 * Told when a submitted list of group cards becomes current. Ping results live outside GroupItem,
 * so the cards the differ kept are bound again to show the latest ones.
 */
class ListChangeListener(val adapter: ServerGroupAdapter) : AsyncListDiffer.ListListener<GroupItem> {
    override fun onCurrentListChanged(previousList: List<GroupItem>, currentList: List<GroupItem>) {
        if (currentList.isNotEmpty()) adapter.notifyItemRangeChanged(0, currentList.size)
    }
}
