/*
 * An immutable value holder for one traffic check. outcome, tries and ms are always present; the
 * other fields may be null. toMap flattens it into an insertion-ordered map whose keys start with
 * "traffic", and equals and hashCode cover all eight fields.
 */
package app.core;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Objects;

/**
 * Result of a traffic check.
 */
public final class TrafficCheckResult {
    /**
     * Must not be null: toMap calls name() on it and hashCode calls hashCode() on it.
     */
    public final CheckStatus outcome;
    public final String by;
    public final int tries;
    public final long ms;
    public final Integer status;
    public final Boolean viaTunnel;
    public final Long limitSec;
    public final String net;

    public TrafficCheckResult(
            CheckStatus outcome,
            String by,
            int tries,
            long ms,
            Integer status,
            Boolean viaTunnel,
            Long limitSec,
            String net
    ) {
        this.outcome = outcome;
        this.by = by;
        this.tries = tries;
        this.ms = ms;
        this.status = status;
        this.viaTunnel = viaTunnel;
        this.limitSec = limitSec;
        this.net = net;
    }

    /**
     * Flat snapshot map. Optional fields are added only when set.
     */
    public LinkedHashMap<String, Object> toMap() {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();

        // Locale.ROOT keeps the lowercasing independent of the device locale; for example, a
        // constant named X_Y becomes "x_y".
        String outcomeToken = outcome.name().toLowerCase(Locale.ROOT);
        out.put("trafficCheck", outcomeToken);
        // ms and tries are boxed as Long and Integer.
        out.put("trafficCheckMs", ms);
        out.put("trafficTries", tries);

        // Null fields are left out rather than stored as null, so readers must treat a missing key
        // as unset. Keys appear in insertion order: the three fixed keys first, then the optional
        // ones in the order written here.
        if (by != null) out.put("trafficBy", by);
        if (status != null) out.put("trafficStatus", status);
        if (viaTunnel != null) out.put("trafficViaTunnel", viaTunnel);
        if (limitSec != null) out.put("trafficLimitSec", limitSec);
        if (net != null) out.put("trafficNet", net);
        return out;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        // Also returns false for null, since instanceof is false for null.
        if (!(object instanceof TrafficCheckResult)) return false;
        TrafficCheckResult that = (TrafficCheckResult) object;
        return outcome == that.outcome
                && Objects.equals(by, that.by)
                && tries == that.tries
                && ms == that.ms
                && Objects.equals(status, that.status)
                && Objects.equals(viaTunnel, that.viaTunnel)
                && Objects.equals(limitSec, that.limitSec)
                && Objects.equals(net, that.net);
    }

    @Override
    public int hashCode() {
        // Enum hashCode is consistent with the == comparison used in equals.
        int result = outcome.hashCode();
        result = 31 * result + (by != null ? by.hashCode() : 0);
        result = 31 * result + tries;
        // Folds the 64-bit ms into an int by XOR of its two halves, the same as Long.hashCode.
        result = 31 * result + (int) (ms ^ (ms >>> 32));
        result = 31 * result + (status != null ? status.hashCode() : 0);
        result = 31 * result + (viaTunnel != null ? viaTunnel.hashCode() : 0);
        result = 31 * result + (limitSec != null ? limitSec.hashCode() : 0);
        result = 31 * result + (net != null ? net.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // The text starts with "Result(" rather than the class name.
        return "Result(outcome="
                + outcome
                + ", by="
                + by
                + ", tries="
                + tries
                + ", ms="
                + ms
                + ", status="
                + status
                + ", viaTunnel="
                + viaTunnel
                + ", limitSec="
                + limitSec
                + ", net="
                + net
                + ")";
    }
}
