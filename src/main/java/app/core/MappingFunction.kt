/*
 * Maps one argument to a result chosen by the integer kind, casting the argument to the type each
 * branch expects and then either computing the value inline or passing it to a static helper. No
 * state is kept apart from kind, so each call is independent.
 */
package app.core

import com.akuleshov7.ktoml.parsers.a
import com.akuleshov7.ktoml.tree.nodes.TomlArrayOfTablesElement
import com.akuleshov7.ktoml.tree.nodes.TomlNode
import com.dalrinia.vpn.handler.ProtectionDayStore
import com.dalrinia.vpn.handler.ProtectionDns
import com.dalrinia.vpn.handler.ProtectionSync
import com.dalrinia.vpn.handler.StatsCache
import com.dalrinia.vpn.handler.TrustTunnelServiceManager
import com.dalrinia.vpn.subscription.SubscriptionActivity
import java.util.Locale
import kotlin.random.Random

/** A set of single-argument mappings; [kind] selects which one [invoke] applies. */
class MappingFunction(val kind: Int) :
  Function1<Any?, Any?> {

  /**
   * Casts are unchecked per branch, so an argument of the wrong type for the kind throws
   * ClassCastException; kinds above 27 reach the final branch.
   */
  override fun invoke(p1: Any?): Any? =
    when (kind) {
      0 -> (p1 as Throwable).cause
      1 -> {
        val e = p1 as Throwable
        "${e.javaClass.simpleName}(${e.message})"
      }
      2 -> (p1 as Throwable).cause
      // Unlike kind 1, which prints "null", a missing message renders as "(no message)", e.g.
      // "IOException: (no message)".
      3 -> {
        val e = p1 as Throwable
        val simpleName = e.javaClass.simpleName
        val message = e.message
        "$simpleName: ${message ?: "(no message)"}"
      }
      // Needs at least one capture group in the regex, or this throws IndexOutOfBoundsException.
      4 -> (p1 as MatchResult).groupValues[1]
      5 -> ProtectionDayStore.formatEntry(p1 as Map.Entry<*, *>)
      6 -> ProtectionDns.mapHost(p1 as String)
      7 -> ProtectionSync.mapLine(p1 as String)
      8 -> {
        // toLong drops fractions, so ("a", 2.7) gives "a 2".
        val (name, count) = p1 as Pair<String, Number>
        "$name ${count.toLong()}"
      }
      9 -> {
        p1 as Boolean
        Unit
      }
      10 -> {
        val entry = p1 as ItemEntry
        ItemLabels.labelOf(entry.item)
      }
      // The bound is exclusive, so results run from 65536 to 2147483647 and never overflow Int.
      11 -> Random.nextInt(2147418112) + 65536
      12 -> (p1 as Iterable<*>).iterator()
      13 -> p1 == null
      // A negative byte formats unsigned: -1 gives "ff".
      14 -> "%02x".format(p1 as Byte)
      15 -> DataDecoder.decode(p1 as ByteArray) != null
      16 -> {
        // Capitalizes a single word, keeping known acronyms fully upper-case
        var s = p1 as String
        if (s.equals("vpn", ignoreCase = true)) {
          s = "VPN"
        } else if (s.equals("acme", ignoreCase = true)) {
          s = "ACME"
        } else if (s.length > 0) {
          // Locale.ROOT avoids locale-specific case rules; "proxy" becomes "Proxy", and an empty
          // string is returned unchanged.
          s = s[0].toString().uppercase(Locale.ROOT) + s.substring(1)
        }
        s
      }
      17 -> StatsCache.parseValue(p1 as String)
      18 -> StatsCache.parseKey(p1 as String)
      19 -> StatsCache.parseField(p1 as String)
      20 -> StatsCache.parseEntry(p1 as String)
      21 -> StatsCache.parseLine(p1 as String)
      22 -> a(p1 as String)
      23 -> SubscriptionActivity.mapText(p1 as String)
      24 -> TomlNode.b(p1 as TomlArrayOfTablesElement)
      25 -> TrustTunnelServiceManager.mapValue(p1 as String)
      26 -> TrustTunnelServiceManager.mapOption(p1 as String)
      27 -> TrustTunnelServiceManager.mapLine(p1 as String)
      else -> {
        // Only the cast is checked; any ItemEntry yields true.
        p1 as ItemEntry
        true
      }
    }
}
