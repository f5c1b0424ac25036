// Stand-in for the TrustTunnel VPN core (no artifact is served): its thread helper. `a(owner, block)`
// runs [block] and logs, rather than throws, what it throws, naming [owner]'s class.
package com.adguard.trusttunnel.utils.concurrent.thread

import com.adguard.trusttunnel.Logger

fun a(owner: Any, block: Runnable) {
    try { block.run() } catch (e: Throwable) { Logger.error("task of ${owner.javaClass.simpleName} failed", e) }
}
