package app.core

/** What a connect button hands its taps to (ConnectButton); ConnectButtonView keeps it as its handler. */
interface ConnectActions
