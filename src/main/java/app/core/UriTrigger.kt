/*
 * A value type pairing a Uri with an includeDescendants flag, where equality and the hash both
 * cover the two fields.
 */
package app.core

import android.net.Uri

class UriTrigger(val uri: Uri, val includeDescendants: Boolean) {
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        // Because this compares exact classes, an instance of a subclass never equals a
        // UriTrigger.
        if (javaClass != other?.javaClass) {
            return false
        }
        other as UriTrigger
        if (uri != other.uri) {
            return false
        }
        return includeDescendants == other.includeDescendants
    }

    override fun hashCode(): Int {
        return uri.hashCode() * 31 + includeDescendants.hashCode()
    }
}
