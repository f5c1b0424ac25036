/*
 * Holds the wire strings of lifecycle messages as constants in nested holder classes: screen ids,
 * section types and actions. Each holder has a private constructor and a single INSTANCE. Screen
 * also exposes a fixed list of its ids. One method maps a progress style string to a tint colour,
 * or to null.
 */
package com.dalrinia.vpn.lifecycle;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;

import java.util.List;

/** Lifecycle message contract: screen ids, section types, actions and
 *  progress tints. */
public final class LifecycleContract {

    public static final LifecycleContract INSTANCE = new LifecycleContract();

    private LifecycleContract() { }

    /** Lifecycle screen ids; `ALL` lists every one of them. */
    public static final class Screen {
        public static final Screen INSTANCE = new Screen();

        private Screen() { }

        /**
         * LIMIT_START and LIMIT_BASIC have the same text as the two styles that progressTintColor
         * matches.
         */
        public static final String WELCOME_RU = "welcome_ru";
        public static final String START_DAY2 = "start_day2";
        public static final String START_DAY3 = "start_day3";
        public static final String LIMIT_START = "limit_start";
        public static final String START_TO_BASIC = "start_to_basic";
        public static final String TRIAL_BEGINS = "trial_begins";
        public static final String TRIAL_TO_BASIC = "trial_to_basic";
        public static final String LIMIT_BASIC = "limit_basic";
        public static final String BASIC_DAY7_PROMO = "basic_day7_promo";
        public static final String BASIC_DAY30_PROMO = "basic_day30_promo";
        public static final String PROMO_ADHOC = "promo_adhoc";
        public static final String PREMIUM_APPSTORE = "premium_appstore";
        public static final String PREMIUM_PLATEGA = "premium_platega";
        public static final String RENEWAL_REMINDER = "renewal_reminder";
        public static final String PREMIUM_TO_BASIC = "premium_to_basic";

        /**
         * The list keeps declaration order. An id that is added above but not listed here is left
         * out of getALL.
         */
        private static final List<String> ALL = CollectionsKt.listOf(new String[]{
                WELCOME_RU, START_DAY2, START_DAY3, LIMIT_START, START_TO_BASIC,
                TRIAL_BEGINS, TRIAL_TO_BASIC, LIMIT_BASIC, BASIC_DAY7_PROMO,
                BASIC_DAY30_PROMO, PROMO_ADHOC, PREMIUM_APPSTORE, PREMIUM_PLATEGA,
                RENEWAL_REMINDER, PREMIUM_TO_BASIC});

        /**
         * Returns the same list instance on every call.
         */
        public final List<String> getALL() {
            return ALL;
        }
    }

    /** Section type discriminators (wire values). */
    public static final class SectionType {
        public static final SectionType INSTANCE = new SectionType();

        private SectionType() { }

        /**
         * Each value is the discriminator text itself, so changing one changes which wire messages
         * it matches.
         */
        public static final String HERO = "hero";
        public static final String TITLE = "title";
        public static final String PRICE = "price";
        public static final String PROGRESS = "progress";
        public static final String PARAGRAPH = "paragraph";
        public static final String CARD = "card";
        public static final String WARN = "warn";
        public static final String CALLOUT = "callout";
        public static final String BUTTON_PRIMARY = "button_primary";
        public static final String BUTTON_SECONDARY = "button_secondary";
        public static final String TIMER = "timer";
        public static final String CHOICE = "choice";
        public static final String SUBTITLE = "subtitle";
    }

    /** Action discriminators (wire values). */
    public static final class Action {
        public static final Action INSTANCE = new Action();

        private Action() { }

        public static final String OPEN_PAYWALL = "open_paywall";
        public static final String CLOSE = "close";
        public static final String OPEN_SETTINGS = "open_settings";
        public static final String ENTER_APP = "enter_app";
        public static final String COPY_PROMO_CODE = "copy_promo_code";
        /** Prefix of deeplink actions. */
        public static final String DEEPLINK_PREFIX = "deeplink:";
    }

    /** Progress tint colour for the given style; null when it has none. */
    public Integer progressTintColor(String style) {
        // Matching is by exact, case-sensitive equality. Because areEqual tolerates a null style,
        // a null style falls through to the final null.
        if (Intrinsics.areEqual(style, "limit_start")) {
            return -819168;
        }
        // The literal is compared here, not the Screen constant, so changing that constant's value
        // would leave this match unchanged.
        if (Intrinsics.areEqual(style, "limit_basic")) {
            return -47814;
        }
        // Any other style, including null, yields no tint.
        return null;
    }
}
