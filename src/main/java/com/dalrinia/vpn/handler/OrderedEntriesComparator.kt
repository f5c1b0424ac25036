package com.dalrinia.vpn.handler

// ─── Pick order ─────────────────────────────────────────────────────────────

// Orders entries by the pick rank of their state; states without a rank sort last.
class OrderedEntriesComparator : Comparator<VpnEntriesBlock.Entry> {
  /**
   * Every unranked state maps to PICK_STATE_RANK.size, so unranked entries compare equal to each
   * other.
   */
  override fun compare(a: VpnEntriesBlock.Entry, b: VpnEntriesBlock.Entry): Int =
	compareValues(
	  VpnEntriesBlock.PICK_STATE_RANK[a.state] ?: VpnEntriesBlock.PICK_STATE_RANK.size,
	  VpnEntriesBlock.PICK_STATE_RANK[b.state] ?: VpnEntriesBlock.PICK_STATE_RANK.size,
	)
}
