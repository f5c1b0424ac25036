package app.core

/** Outcome of a traffic check on a fresh tunnel ([TrafficCheckResult.outcome]). */
enum class CheckStatus { USABLE, NO_TRAFFIC, NO_RESPONSE, DROPPED }
