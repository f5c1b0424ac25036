/*
 * A single-method contract for anything that can report an integer size.
 */
package app.core;

public interface SizeProvider {
    int getSize();
}
