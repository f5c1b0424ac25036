/*
 * Abstract matcher that tests a MatchTarget and supplies rules for it as continuations.
 */
package app.core;

import kotlin.coroutines.Continuation;

public abstract class Matcher2 {
    public abstract boolean matches(MatchTarget target);

    public abstract Continuation[] getRules(MatchTarget target);
}
