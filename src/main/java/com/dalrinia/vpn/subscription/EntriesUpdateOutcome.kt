/*
 * Names the possible results of updating VPN entries.
 */
package com.dalrinia.vpn.subscription

import com.dalrinia.vpn.handler.VpnEntriesUpdate

/**
 * Being sealed, a when over these four cases can be exhaustive.
 */
sealed class EntriesUpdateOutcome {
  object TunnelRequired : EntriesUpdateOutcome()
  object NotAvailable : EntriesUpdateOutcome()
  object Failed : EntriesUpdateOutcome()
  /**
   * Of the four cases, only Ok carries data.
   */
  data class Ok(val update: VpnEntriesUpdate) : EntriesUpdateOutcome()
}
