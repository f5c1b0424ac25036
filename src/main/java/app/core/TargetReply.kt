package app.core

/** What one probe target gave back through the node. */
enum class TargetReply { ANSWERED, SILENT, INCONCLUSIVE }
