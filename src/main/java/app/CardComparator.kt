package app

import com.dalrinia.vpn.subscription.ServerCard

/** Kind 9: server cards by their order, then id. */
class CardComparator(private val kind: Int) : Comparator<ServerCard> {
    override fun compare(a: ServerCard, b: ServerCard): Int =
        if (a.order != b.order) a.order.compareTo(b.order) else a.id.compareTo(b.id)
}
