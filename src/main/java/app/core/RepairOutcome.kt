package app.core

/** Result of [RestrictedAreaInit.runRepair] / [RestrictedAreaInit.runOnAuthFailure]. */
enum class RepairOutcome { BACKEND_REACHABLE, TUNNEL_UP, NO_NETWORK, FAILED }
