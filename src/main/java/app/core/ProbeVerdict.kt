package app.core

/** How a node answered a probe sent through it. */
enum class ProbeVerdict { ANSWERED, SILENT, STALLED, INCONCLUSIVE }
