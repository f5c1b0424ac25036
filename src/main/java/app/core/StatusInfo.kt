package app.core

/** Two lines of a location label: title (flag or status) and subtitle (place name). */
class StatusInfo(@JvmField val title: String, @JvmField val subtitle: String)
