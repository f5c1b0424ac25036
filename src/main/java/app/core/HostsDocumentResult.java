package app.core;

/** What checking an api hosts document gives: OkResult (kind 0) or RejectedResult (kind 1); an emergency entries document gives AcceptResult (kind 2) or RejectedResult. */
public abstract class HostsDocumentResult {
    public final int kind;

    protected HostsDocumentResult(int kind) {
        this.kind = kind;
    }
}
