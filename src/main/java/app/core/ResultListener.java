/*
 * Callback that receives an integer code and an accompanying object for each event.
 */
package app.core;

public interface ResultListener {
    void onEvent(int i, Object obj);
}
