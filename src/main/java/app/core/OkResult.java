/*
 * Success variant of a hosts-document result that wraps a document and compares by that document's
 * equality.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;

public final class OkResult extends HostsDocumentResult {
    public final HostsDocument doc;

    public OkResult(HostsDocument doc) {
        super(0);
        this.doc = doc;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof OkResult)) {
            return false;
        }
        OkResult mutex = (OkResult) other;
        return Intrinsics.areEqual(this.doc, mutex.doc);
    }

    @Override
    public final int hashCode() {
        // doc must be non-null: equals tolerates null through areEqual, but this calls
        // doc.hashCode() directly.
        return this.doc.hashCode();
    }

    @Override
    public final String toString() {
        return "Ok(doc=" + this.doc + ")";
    }
}
