package app.core

/** Verdict of a direct backend probe ([RestrictedAreaProbe]). */
enum class ProbeResult2 { REACHABLE, UNREACHABLE, NO_NETWORK }
