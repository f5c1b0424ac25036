package app.core

/** Verdict of a direct backend probe ([RestrictedAreaProbe]). */
enum class DirectProbeResult { REACHABLE, UNREACHABLE, NO_NETWORK }
