/*
 * Abstract list base that adds random-access and read-only markers and has no members of its own.
 */
package app.core;

import java.util.RandomAccess;

public abstract class ImmutableListBase extends BaseList implements RandomAccess, ReadOnlyList {
}
