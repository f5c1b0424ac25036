/*
 * Callback for tab selection, reset and scroll-offset events, each keyed by a tab id.
 */
package app.core;

public interface TabListener {
    void onTabSelected(int tabId);
    void onTabReset(int tabId);
    void onTabScrolled(int tabId, float offset);
}
