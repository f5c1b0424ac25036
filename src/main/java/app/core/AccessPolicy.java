/*
 * A switchable policy that decides, per target, whether access is allowed.
 */
package app.core;

public interface AccessPolicy {
    boolean isActive();

    boolean isAllowed(AccessTarget target);
}
