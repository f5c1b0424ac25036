package app.core;

/** A link in a chat answer: the label at start..end of the shown text opens url. */
public final class LinkSpan {
    public final int start;
    public final int end;
    public final String url;

    public LinkSpan(int start, int end, String url) {
        this.start = start;
        this.end = end;
        this.url = url;
    }
}
