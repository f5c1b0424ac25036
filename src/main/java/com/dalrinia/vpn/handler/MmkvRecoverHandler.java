package com.dalrinia.vpn.handler;

import app.core.LogHelper2;

import com.tencent.mmkv.MMKVHandler;
import com.tencent.mmkv.MMKVLogLevel;
import com.tencent.mmkv.MMKVRecoverStrategic;

/**
 * Corruption handler. On the normal path ([probing] == false) a failed CRC / short read uses
 * OnErrorRecover so the read salvages what it can, and the error is only logged. Destructive
 * recovery (OnErrorDiscard) is used only while [probing] is set, which
 * [MmkvRekeyBackendImpl.isOn] does around its probe of a copied store.
 */
public final class MmkvRecoverHandler implements com.tencent.mmkv.MMKVHandler {

    public static final MmkvRecoverHandler INSTANCE = new MmkvRecoverHandler();

    /** True only inside a deliberate destructive-recover scope (see class doc). */
    private static final ThreadLocal<Boolean> probing = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return Boolean.FALSE;
        }
    };

    private MmkvRecoverHandler() {
    }

    /** Toggle the per-thread destructive (OnErrorDiscard) recovery scope. */
    public final ThreadLocal<Boolean> getProbing() {
        return probing;
    }

    private com.tencent.mmkv.MMKVRecoverStrategic strategy() {
        // Objects.equals treats a null value as not probing.
        if (java.util.Objects.equals(probing.get(), Boolean.TRUE)) {
            return com.tencent.mmkv.MMKVRecoverStrategic.OnErrorDiscard;
        }
        return com.tencent.mmkv.MMKVRecoverStrategic.OnErrorRecover;
    }

    @Override // com.tencent.mmkv.MMKVHandler
    public com.tencent.mmkv.MMKVRecoverStrategic onMMKVCRCCheckFail(String mmapID) {
        // Both corruption callbacks log the mmap ID and defer to the same per-thread strategy.
        LogHelper2.logWarning("crc check failed: ", mmapID, "MmkvKey");
        return strategy();
    }

    @Override // com.tencent.mmkv.MMKVHandler
    public com.tencent.mmkv.MMKVRecoverStrategic onMMKVFileLengthError(String mmapID) {
        LogHelper2.logWarning("file length error: ", mmapID, "MmkvKey");
        return strategy();
    }

    /**
     * Left empty; with wantLogRedirecting returning false, MMKV does not route its logs here.
     */
    @Override // com.tencent.mmkv.MMKVHandler
    public void mmkvLog(com.tencent.mmkv.MMKVLogLevel level, String file, int line, String function, String message) {
    }

    @Override // com.tencent.mmkv.MMKVHandler
    public boolean wantLogRedirecting() {
        return false;
    }
}
