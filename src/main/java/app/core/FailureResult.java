/*
 * Result marker whose only behavior is printing itself as "Failed".
 */
package app.core;

public class FailureResult {
    @Override
    public String toString() {
        return "Failed";
    }
}
