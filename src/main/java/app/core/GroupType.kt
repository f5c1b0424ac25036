package app.core

/** Kind of a server group card on the servers tab. */
enum class GroupType { SUBSCRIPTION, FREE, THIRD_PARTY }
