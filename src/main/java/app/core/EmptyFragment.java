/*
 * Adds no members of its own, so all behavior comes from w.
 */
package app.core;

public final class EmptyFragment extends androidx.fragment.app.w {
}
