/*
 * Callback interface that receives one boolean telling whether the app is now backgrounded.
 */
package app.core;

public interface BackgroundStateListener {
    void onBackgroundStateChanged(boolean backgrounded);
}
