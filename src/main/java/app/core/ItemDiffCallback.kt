package app.core

import androidx.recyclerview.widget.DiffUtil

/** Diff callback of the list adapters: groups are the same item by id, other items by equality. */
class ItemDiffCallback<T : Any>(private val kind: Int) : DiffUtil.ItemCallback<T>() {
    override fun areItemsTheSame(oldItem: T, newItem: T): Boolean =
        if (oldItem is GroupItem && newItem is GroupItem) oldItem.id == newItem.id else oldItem == newItem

    override fun areContentsTheSame(oldItem: T, newItem: T): Boolean = oldItem == newItem
}
