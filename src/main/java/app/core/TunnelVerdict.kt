package app.core

/** OPEN: the node let the CONNECT through (200); BLOCKED: it answered otherwise. */
enum class TunnelVerdict { OPEN, BLOCKED, INCONCLUSIVE }
