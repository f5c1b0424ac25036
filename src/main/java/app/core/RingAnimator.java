package app.core;

/**
 * Ring progress shared by the connect button and its ring, driven by ConnectStateCollector. Times
 * are seconds on the elapsedRealtime clock. COMPLETING and DRAINING run linearly from startProgress
 * to 1 or 0 over phaseDuration; FILLING has no end and eases towards FILL_LIMIT until a completing
 * state arrives.
 */
public final class RingAnimator {
    public static final RingAnimator INSTANCE = new RingAnimator();
    public static final double FILL_LIMIT = 0.9d;
    public static final double FILL_TIME = 1.5d;

    public RingPhase phase = RingPhase.EMPTY;
    public Double firstSeenAt;
    public double startProgress;
    public double phaseStart;
    public double phaseDuration;
    public double fillStart;

    private RingAnimator() {
    }

    /** Ends a finished COMPLETING or DRAINING phase. */
    public final void advance(double now) {
        if (phaseDuration <= 0.0d || now - phaseStart < phaseDuration) return;
        if (phase == RingPhase.COMPLETING) {
            phase = RingPhase.FULL;
            startProgress = 1.0d;
        } else if (phase == RingPhase.DRAINING) {
            phase = RingPhase.EMPTY;
            startProgress = 0.0d;
        }
    }

    public final double progressAt(double now) {
        double t = Math.max(0.0d, now - phaseStart);
        switch (phase) {
            case FILLING:
                return startProgress + (Math.max(startProgress, FILL_LIMIT) - startProgress) * (1.0d - Math.exp(-t / FILL_TIME));
            case COMPLETING:
                return startProgress + (1.0d - startProgress) * Math.min(1.0d, t / phaseDuration);
            case DRAINING:
                return startProgress * (1.0d - Math.min(1.0d, t / phaseDuration));
            case FULL:
                return 1.0d;
            default:
                return 0.0d;
        }
    }
}
