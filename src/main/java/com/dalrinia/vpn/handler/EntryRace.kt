/*
 * Picks a network entry for the tunnel by probing candidates, then makes the winner the active
 * profile before a connect proceeds. beforeLeavingServiceChannel opens a connect series and calls
 * beforeManualConnect, which runs race on the IO dispatcher under a time limit. race builds a
 * candidate list from the stored entries block and seeds its results from a fresh pre-probe if
 * there is one. It then probes in up to WAVES rounds, pins and imports the winner, and saves the
 * race state before reporting a connect step.
 */
package com.dalrinia.vpn.handler

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

object EntryRace {

    private const val TAG = "EntryRace"

    /**
     * The limit covers the whole race, including probing and the profile import.
     */
    const val TIMEOUT_MS = 6_000L

    /**
     * At most this many probe rounds run per race.
     */
    private const val WAVES = 2

    suspend fun race(context: Context) {
        val heldPick = VpnLocationStore.rememberPickForTunnel()
        if (ThirdPartyVpn.inUse()) return
        val block = VpnEntriesStore.INSTANCE.current() ?: return
        if (StuckConfigRecovery.isSelectedBundle()) return
        if (ConnectSeries.deviceOffline(context)) return
        // A key already held by the connect series wins over one derived from the current network.
        val linkKey = ConnectSeries.heldKey() ?: EntryNetMarks.netKey(context)
        val net = ConnectSeries.seriesNet(context)
        val saved = VpnLocationStore.savedSelectedGroup()
        // A saved selection counts as manual and takes priority over the block's assigned group.
        val chosen = saved
            ?: block.assigned?.group
        val list = EntryWalk.candidates(
            block,
            emptyList(),
            chosen,
            isBadH2 = { EntryNetMarks.isBad(context, it.name) },
            isBadH3 = { EntryNetMarks.isBadH3(context, it.name) },
            good = EntryGood.keys(context),
            manual = saved != null,
            viaRuOnly = false,
            net = net,
            isBadPair = { portId, addressId -> EntryNetMarks.isBadPair(context, portId, addressId) },
            groupFirst = heldPick,
            staleGood = EntryGood.staleKeys(context)
        )
        if (list.isEmpty()) return
        // Carry a fresh pre-probe answer forward instead of starting from nothing.
        val pre = EntryPreProbe.fresh(linkKey, saved, System.currentTimeMillis())
        // seen is rebuilt with plus after each wave, so a later verdict for a key replaces an
        // earlier one.
        var seen: Map<String, Boolean> = pre?.probed ?: emptyMap()
        val gone = ArrayList(pre?.order ?: emptyList<String>())
        val raced = ArrayList<String>()
        val probeMs = HashMap<String, Long>(pre?.ms ?: emptyMap())
        val probeErr = HashMap<String, String>(pre?.err ?: emptyMap())
        var i = 0
        while (i < WAVES) {
            // Only candidates not already in seen or raced are probed, so the second wave reaches
            // entries the first left unasked.
            val it = EntryWalk.toProbe(list, emptyList(), seen, raced)
            if (it.isEmpty()) break
            val verdicts = EntryProbe.wave(it)
            // Going offline mid-race abandons it without pinning, importing or saving anything.
            if (ConnectSeries.deviceOffline(context)) return
            seen = seen + verdicts.probed
            gone.addAll(verdicts.order)
            raced.addAll(verdicts.late)
            probeMs.putAll(verdicts.ms)
            probeErr.putAll(verdicts.err)
            // The first wave with any ordered answer ends the loop; only a wave with no ordered
            // answers leads to another.
            if (verdicts.order.isNotEmpty()) break
            i++
        }
        val won = EntryWalk.next(list, emptyList(), seen, gone) ?: return

        EntryAddressPin.pin(won.entry.name, won.index)
        // Skip the import when the winner is already the selected profile in the same mode.
        val selHost = PersonalConfigRefetch.selectedProfileHost()
        val alreadyApplied = won.entry.name.equals(selHost, ignoreCase = true) &&
            PersonalConfigRefetch.selectedIsH3(selHost) == won.h3
        if (!alreadyApplied) {
            val imported = PersonalConfigRefetch.fromEntry(
                won.entry, block.credentials, "entries_race", h3 = won.h3)
            // A failed import returns before the state save and the connect step.
            if (imported == null) {
                Log.w(TAG, "entry ${won.entry.id} did not import — connect as is")
                return
            }
        }

        val now = System.currentTimeMillis()
        // These are the keys answered by the pre-probe rather than by this race's own waves.
        val measured = pre?.probed?.keys ?: emptySet()
        EntryWalk.save(
            EntryWalk.State(
                chosen,
                listOf(won.key),
                now,
                probed = EntryWalk.ownAnswers(seen, measured),
                answered = EntryWalk.ownOrder(gone, measured),
                race = true,
                late = raced,
                net = net,
                preProbe = pre?.let { ((now - it.at) / 1_000).toInt() },
                probeMs = EntryWalk.ownAnswers(probeMs, measured),
                probeErr = EntryWalk.ownAnswers(probeErr, measured)
            ))

        EntryGood.pending(context, won.key, won.entry.name)
        ConnectSeries.step(
            ConnectSeries.stepOf(
                won,
                1,
                list.size,
                EntryWalk.probeVerdict(won, seen, raced),
                list.count { EntryWalk.probeDead(it, seen) },
                pre?.let { ((now - it.at) / 1_000).toInt() },
                seen[won.probeKey],
                probeMs[won.probeKey],
                probeErr[won.probeKey],
                EntryWalk.drainSkipped(block, EntryGood.keys(context))
            ),
            block.closedFor(net).by
        )
    }

    // Opens a connect series, then races the entries before connecting.
    suspend fun beforeLeavingServiceChannel(context: Context) {
        if (StuckConfigRecovery.isSelectedBundle()) return
        // The series must exist before the race, since race reads its held key and network.
        ConnectSeries.begin(context, true)
        beforeManualConnect(context)
    }

    // Races the entries off the main thread, giving up after TIMEOUT_MS.
    suspend fun beforeManualConnect(context: Context) {
        withContext(Dispatchers.IO) {
            try {
                val raced =
                    withTimeoutOrNull(TIMEOUT_MS) { race(context) }
                // withTimeoutOrNull gives null only on timeout; race's early returns still yield
                // Unit and are not logged.
                if (raced == null) Log.w(TAG, "no answer in ${TIMEOUT_MS}ms — connect as is")
            } catch (e: Exception) {
                // Only the exception class is logged, and the caller continues to connect either
                // way.
                Log.w(TAG, "failed: ${e.javaClass.simpleName}")
            }
        }
    }
}
