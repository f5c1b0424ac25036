package app.core

/** Kind of a system message dialog, by ordinal: danger, warning, ok colours and icons. */
enum class MessageKind { ERROR, NOTICE, SUCCESS }
