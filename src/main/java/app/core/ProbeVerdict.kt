package app.core

/**
 * How a node answered a probe sent through it. ALIVE and SKIPPED are the liveness watcher's names: a
 * full download through the node, and a round that proves nothing either way.
 */
enum class ProbeVerdict { ANSWERED, SILENT, STALLED, INCONCLUSIVE, ALIVE, SKIPPED }
