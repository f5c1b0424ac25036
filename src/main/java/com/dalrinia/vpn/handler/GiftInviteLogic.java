/*
 * Pure helpers that turn a gift card's invite data into display values: clamped invited and goal
 * counts, progress fractions, a coarse status, the code to share, and template substitution.
 * Missing or negative counts are treated as 0. A non-null reward counts as completion whatever the
 * numbers say. status(GiftInvite) and barFraction are built from invited, goal, isDone and
 * fraction, so a change to any of those flows into both.
 */
package com.dalrinia.vpn.handler;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.text.StringsKt;

import com.dalrinia.vpn.subscription.GiftCard;
import com.dalrinia.vpn.subscription.GiftInvite;

import java.util.Iterator;
import java.util.Map;

public final class GiftInviteLogic {
    public static final GiftInviteLogic INSTANCE = new GiftInviteLogic();

    public static final String KIND_INVITE = "invite";

    /**
     * Stage chosen by status(int, int), which checks DONE, NOBODY, ONE and COUNT in that order.
     */
    public enum Status {
        NOBODY, ONE, COUNT, DONE;

        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

        public static EnumEntries getEntries() {
            return $ENTRIES;
        }
    }

    private GiftInviteLogic() {
    }

    public final boolean isInvite(String kind) {
        return Intrinsics.areEqual(kind, "invite");
    }

    /**
     * A null invite, a null count and a negative count all yield 0.
     */
    public final int invited(GiftInvite gi) {
        Integer invitedValue;
        int value = 0;
        if (gi != null && (invitedValue = gi.getInvited()) != null) {
            value = invitedValue.intValue();
        }
        return value < 0 ? 0 : value;
    }

    public final int goal(GiftInvite gi) {
        Integer goalValue;
        int value = 0;
        if (gi != null && (goalValue = gi.getGoal()) != null) {
            value = goalValue.intValue();
        }
        return value < 0 ? 0 : value;
    }

    /**
     * A goal of zero or less returns 0 instead of dividing. Otherwise the ratio is clamped to [0,
     * 1]: 3 of 5 gives 0.6, and 7 of 5 gives 1.0.
     */
    public final float fraction(int invited, int goal) {
        if (goal <= 0) {
            return 0.0f;
        }
        float value = RangesKt.coerceIn((float) invited / (float) goal, 0.0f, 1.0f);
        return value;
    }

    /**
     * A goal of 0 is never done, whatever the invited count.
     */
    public final boolean isDone(int invited, int goal) {
        if (goal > 0) {
            if (invited >= goal) {
                return true;
            }
        }
        return false;
    }

    /**
     * A reward takes precedence, so a rewarded invite is DONE even when invited is still below
     * goal.
     */
    public final Status status(GiftInvite gi) {
        if ((gi != null ? gi.getReward() : null) != null) {
            return GiftInviteLogic.Status.DONE;
        }
        return INSTANCE.status(INSTANCE.invited(gi), INSTANCE.goal(gi));
    }

    /**
     * Examples with goal 3: invited 0 gives NOBODY, 1 gives ONE, 2 gives COUNT and 3 gives DONE.
     * With goal 0, invited 5 gives COUNT.
     */
    public final Status status(int invited, int goal) {
        if (INSTANCE.isDone(invited, goal)) {
            return GiftInviteLogic.Status.DONE;
        }
        if (invited <= 0) {
            return GiftInviteLogic.Status.NOBODY;
        }
        if (invited == 1) {
            return GiftInviteLogic.Status.ONE;
        }
        return GiftInviteLogic.Status.COUNT;
    }

    /**
     * Only an explicit TRUE allows sharing; both null and false mean no.
     */
    public final boolean canInvite(GiftCard c) {
        return Intrinsics.areEqual(c.getCanShare(), Boolean.TRUE);
    }

    public final boolean rewarded(GiftInvite gi) {
        Object reward;
        if (gi != null) {
            reward = gi.getReward();
        } else {
            reward = null;
        }
        if (reward != null || isDone(invited(gi), goal(gi))) {
            boolean b = true;
            return b;
        }
        boolean b = false;
        return b;
    }

    /**
     * Returns null when there is no positive goal. A reward or a reached goal pins the bar at 1.0.
     */
    public final Float barFraction(GiftInvite gi) {
        int goal = goal(gi);
        if (goal <= 0) {
            return null;
        }
        if (rewarded(gi)) {
            return Float.valueOf(1.0f);
        }
        return Float.valueOf(fraction(invited(gi), goal));
    }

    /**
     * Prefers the invite's own code and falls back to the card's code when that is null or blank.
     * Returns null when neither is usable.
     */
    public final String code(GiftCard c) {
        String gi = null;
        GiftInvite invite = c.getInvite();
        if (invite != null) {
            gi = invite.getCode();
        }
        if (gi == null || StringsKt.isBlank(gi)) {
            gi = c.getCode();
            if (gi == null) {
                return null;
            }
            if (StringsKt.isBlank(gi)) {
                return null;
            }
        }
        return gi;
    }

    /**
     * Replaces each literal {key} with its value, case-sensitively, in the map's iteration order;
     * placeholders with no entry stay as they are. Example: "Hi {name}" with name=Ann gives "Hi
     * Ann".
     */
    public final String fill(String template, Map<String, String> args) {
        Iterator<Map.Entry<String, String>> it = args.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> next = it.next();
            String key = next.getKey();
            String value = next.getValue();
            template = StringsKt.replace(template, "{" + key + "}", value, false);
        }
        return template;
    }
}
