package app.core

/** Trial countdown shown on a free group card. */
data class TrialInfo(val endsAt: String, val daysRemaining: Int)
