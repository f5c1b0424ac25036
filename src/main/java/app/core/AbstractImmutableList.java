/*
 * Abstract base that combines g1 with RandomAccess and jd2 and declares no members of its own.
 */
package app.core;

import java.util.RandomAccess;

import app.core.g1;
import app.core.jd2;

public abstract class AbstractImmutableList extends g1 implements RandomAccess, jd2 {
}
