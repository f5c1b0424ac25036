/*
 * An empty abstract base with no members; VpnStateCoroutine's kind 2 casts its input to this type.
 */
package app.core;

public abstract class TaskBase {
}
