package com.dalrinia.vpn.handler;

/** Stores the VPN entries catalog block in the settings store. */
public final class VpnEntriesStore {

    public static final VpnEntriesStore INSTANCE = new VpnEntriesStore();

    /**
     * Renaming this key leaves previously saved blocks unread.
     */
    private static final String KEY = "vpn_entries_block_v1";

    private VpnEntriesStore() { }

    /** Parses the stored block. */
    public VpnEntriesBlock current() {
        // After clear() the stored string is null, so parse must cope with a missing value.
        return VpnEntriesBlock.Companion.parse(
                MmkvManager.INSTANCE.decodeSettingsString(KEY));
    }

    /** Stores the block as JSON. */
    public void save(VpnEntriesBlock block) {
        MmkvManager.INSTANCE.encodeSettings(KEY, VpnEntriesBlock.Companion.toJson(block));
        block.getV();
        block.getEntries().size();
        block.getOrder().size();
    }

    /** Drops the stored block, the pick group and the net lists. */
    public void clear() {
        // Also resets the pick group and net lists, so neither outlives the entries block.
        MmkvManager.INSTANCE.encodeSettings(KEY, (String) null);
        MmkvManager.INSTANCE.encodeSettings("vpn_pick_allowed_group", (String) null);
        VpnNetLists.INSTANCE.clear();
    }
}
