/*
 * Single-method contract for anything that can supply a token string.
 */
package app.core;

public interface TokenProvider {
   String token();
}
