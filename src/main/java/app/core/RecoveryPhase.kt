package app.core

/** Which flow started a [RestrictedAreaInit] phase. */
enum class RecoveryPhase { INITIAL_SETUP, RECOVERY, REPAIR }
