package app.core;

/**
 * Subclasses decide whether a target matches and which rules it yields.
 */
public abstract class Matcher2 {
    public abstract boolean matches(MatchTarget target);

    public abstract Continuation2[] getRules(MatchTarget target);
}
