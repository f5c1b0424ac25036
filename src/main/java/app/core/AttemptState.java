package app.core;

/** Per-attempt request tag: set once the attempt reached its host (a connection existed). */
public final class AttemptState {
    public volatile boolean connected;
}
