package app.core

/** Result of [RestrictedAreaInit.runOnApiFailure]. */
enum class ApiRecoveryOutcome { TUNNEL_UP, FAILED }
