/*
 * Holds distribution-wide feature flags and labels as static constants assigned once in the static
 * initializer. Callers read them through the INSTANCE getters or, for the public fields, directly.
 * These values describe a free build: no billing, manual configs allowed, and device-ID
 * authentication with automatic auth on startup.
 */
package com.dalrinia.vpn.config;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public final class DistributionConfig {
    /**
     * INSTANCE is created before the static block runs, which is harmless because the constructor
     * reads nothing. The getters read the static fields, so they return the assigned values once
     * class initialization finishes.
     */
    public static final DistributionConfig INSTANCE = new DistributionConfig();
    /**
     * Public flags can be read directly as static fields; the private ones are reachable only
     * through their getters.
     */
    public static final boolean isFreeVersion;

    private static final boolean isPaidVersion;

    public static final boolean canAddManualConfigs;

    public static final boolean autoAuthOnStartup;

    private static final boolean hasGoogleSignIn;

    private static final boolean hasGoogleCredentialManager;

    public static final boolean hasBilling;

    public static final boolean hasMaps;

    public static final boolean hasSpeedTest;

    private static final boolean hasAiChat;

    private static final boolean hasBottomTabs;

    private static final boolean hasProfileImport;

    private static final boolean hasQrScanner;

    private static final boolean hasAffiliate;

    public static final String subscriptionDisplayName;

    private static final String appNameSuffix;

    private static final AuthMethod authMethod;

    static {
        // The free and paid flags are assigned as opposites.
        isFreeVersion = true;
        isPaidVersion = false;
        canAddManualConfigs = true;
        autoAuthOnStartup = true;
        // Google sign-in is off while the credential manager flag is on, and authMethod below is
        // DEVICE_ID, not GOOGLE.
        hasGoogleSignIn = false;
        hasGoogleCredentialManager = true;
        // Billing is disabled, consistent with the free-version flags.
        hasBilling = false;
        hasMaps = true;
        hasSpeedTest = true;
        hasAiChat = true;
        hasBottomTabs = true;
        hasProfileImport = true;
        hasQrScanner = true;
        hasAffiliate = true;
        // subscriptionDisplayName is shown to users, while appNameSuffix holds only the suffix
        // text.
        subscriptionDisplayName = "Orbit VPN Free";
        appNameSuffix = "Free";
        authMethod = AuthMethod.DEVICE_ID;
    }

    /**
     * The constructor is private, so INSTANCE is the only instance.
     */
    private DistributionConfig() {
    }

    public final String getAppNameSuffix() {
        return appNameSuffix;
    }

    public final DistributionConfig.AuthMethod getAuthMethod() {
        return authMethod;
    }

    public final boolean getAutoAuthOnStartup() {
        return autoAuthOnStartup;
    }

    public final boolean getCanAddManualConfigs() {
        return canAddManualConfigs;
    }

    public final boolean getHasAffiliate() {
        return hasAffiliate;
    }

    public final boolean getHasAiChat() {
        return hasAiChat;
    }

    public final boolean getHasBilling() {
        return hasBilling;
    }

    public final boolean getHasBottomTabs() {
        return hasBottomTabs;
    }

    public final boolean getHasGoogleCredentialManager() {
        return hasGoogleCredentialManager;
    }

    public final boolean getHasGoogleSignIn() {
        return hasGoogleSignIn;
    }

    public final boolean getHasMaps() {
        return hasMaps;
    }

    public final boolean getHasProfileImport() {
        return hasProfileImport;
    }

    public final boolean getHasQrScanner() {
        return hasQrScanner;
    }

    public final boolean getHasSpeedTest() {
        return hasSpeedTest;
    }

    public final String getSubscriptionDisplayName() {
        return subscriptionDisplayName;
    }

    public final boolean isFreeVersion() {
        return isFreeVersion;
    }

    public final boolean isPaidVersion() {
        return isPaidVersion;
    }

    /**
     * Lists the two authentication methods a distribution can choose from.
     */
    public static enum AuthMethod {
        DEVICE_ID,
        GOOGLE;
        /**
         * values() returns a fresh array on each call, so the entries list is built once and
         * getEntries returns that same list every time.
         */
        private static final EnumEntries<DistributionConfig.AuthMethod> ENTRIES = EnumEntriesKt.enumEntries(values());
        
      public static EnumEntries<DistributionConfig.AuthMethod> getEntries() {
         return ENTRIES;
      }
    }
}
