package app.core;

/** Connection status shown by the status bar of the simple connect screen (VpnStatusBarView colours by ordinal). */
public enum ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED
}
