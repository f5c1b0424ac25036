package app.core

/** A two-line label (location row: flag or state, then the name). Java reads the fields, Kotlin the primary/secondary names. */
class StatusInfo(@JvmField val title: String, @JvmField val subtitle: String) {
    val primary: String get() = title
    val secondary: String get() = subtitle
}
