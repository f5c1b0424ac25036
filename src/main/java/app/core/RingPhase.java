package app.core;

/** Phase of the connect ring; ConnectStateCollector switches on these ordinals, so the order matters. */
public enum RingPhase {
    EMPTY,
    FILLING,
    COMPLETING,
    FULL,
    DRAINING
}
