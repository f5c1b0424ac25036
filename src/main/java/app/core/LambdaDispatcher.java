/*
 * Packs many one-argument functions into one class: invoke switches on the index fixed at
 * construction, casts the argument to the type that case expects, and either returns a computed
 * value or returns Unit.INSTANCE after a side effect such as logging. An argument of the wrong
 * type for the chosen index fails with ClassCastException. Indices 10, 11, 20, 21, 22 and anything
 * above 28 have no case of their own and fall through to default.
 */
package app.core;

import android.util.Log;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import com.dalrinia.vpn.fmt.FmtBase;
import com.dalrinia.vpn.handler.AppExitReporter;
import com.dalrinia.vpn.handler.CardUpgradeLauncher;
import com.dalrinia.vpn.handler.DiagnosticsV2Probes;
import com.dalrinia.vpn.handler.EntryNetMarks;
import com.dalrinia.vpn.handler.EntryPreProbe;
import com.dalrinia.vpn.handler.EntryWalk;
import com.dalrinia.vpn.handler.MmkvManager;
import com.dalrinia.vpn.handler.VpnEntriesBlock;

import java.util.Map;

/**
 * Single function class; invoke() runs the body selected by the index given at construction.
 */
public final class LambdaDispatcher implements Function1 {
    /**
     * Selects the branch of invoke for every call, and cannot change after construction.
     */
    public final int index;

    public LambdaDispatcher(int index) {
        this.index = index;
    }

    @Override
    public final Object invoke(Object p1) {
        // Each call runs only the single case matching index, so one instance always behaves as
        // the same function.
        switch (index) {
            case 0: {
                String host = (String) p1;
                ApiHostFailoverInterceptor.rememberHost(ApiHostFailoverInterceptor.INSTANCE, host);
                // Unit.INSTANCE is the Kotlin "no value" result returned by the bodies that run
                // only for their side effect.
                return Unit.INSTANCE;
            }
            case 1: {
                String message = (String) p1;
                Log.w("ApiHostFailover", message);
                return Unit.INSTANCE;
            }
            case 2: {
                String guid = (String) p1;
                return MmkvManager.INSTANCE.decodeServerConfig(guid);
            }
            case 3: {
                Bucket it = (Bucket) p1;
                // Identity function: returns its argument unchanged.
                return it;
            }
            case 4: {
                Bucket it = (Bucket) p1;
                // Returns whatever Bucket.increment gives for the "proxy_retry" key; the argument
                // is not returned.
                return it.increment("proxy_retry");
            }
            case 5: {
                String fragment = (String) p1;
                // Cases 5, 6 and 7 have identical bodies.
                return StringTable.decode(fragment);
            }
            case 6: {
                String fragment = (String) p1;
                return StringTable.decode(fragment);
            }
            case 7: {
                String fragment = (String) p1;
                return StringTable.decode(fragment);
            }
            case 8: {
                AppExitReporter.CrashRecord record = (AppExitReporter.CrashRecord) p1;
                return record.encode();
            }
            case 9: {
                String token = (String) p1;
                return CardUpgradeLauncher.unitValueChecked(token);
            }
            case 12: {
                Throwable error = (Throwable) p1;
                return DiagnosticsV2Probes.errorCause(error);
            }
            case 13: {
                Throwable error = (Throwable) p1;
                return DiagnosticsV2Probes.errorMessage(error);
            }
            case 14: {
                Map.Entry it = (Map.Entry) p1;
                // Joins key and value with "=", for example key "a" and value 1 give "a=1"; a null
                // key or value appears as "null".
                return it.getKey() + "=" + it.getValue();
            }
            case 15: {
                Map.Entry it = (Map.Entry) p1;
                return EntryNetMarks.hasEmptyValue(it);
            }
            case 16: {
                VpnEntriesBlock.Entry entry = (VpnEntriesBlock.Entry) p1;
                return EntryPreProbe.rejectLocationEntryTwo(entry);
            }
            case 17: {
                VpnEntriesBlock.Entry entry = (VpnEntriesBlock.Entry) p1;
                return EntryPreProbe.rejectLocationEntryOne(entry);
            }
            case 18: {
                VpnEntriesBlock.Entry entry = (VpnEntriesBlock.Entry) p1;
                return EntryPreProbe.rejectRunEntryTwo(entry);
            }
            case 19: {
                VpnEntriesBlock.Entry entry = (VpnEntriesBlock.Entry) p1;
                return EntryPreProbe.rejectRunEntryOne(entry);
            }
            case 23: {
                Pair pair = (Pair) p1;
                return FmtBase.formatPair(pair);
            }
            case 24: {
                // Ignores the argument entirely.
                return Unit.INSTANCE;
            }
            case 25: {
                // Unboxing a null argument here throws NullPointerException.
                boolean success = ((Boolean) p1).booleanValue();
                // Both branches make the same call, so the flag does not change what happens.
                if (success) {
                    AutoSetupState.run();
                } else {
                    AutoSetupState.run();
                }
                return Unit.INSTANCE;
            }
            case 26: {
                String it = (String) p1;
                // String.concat throws NullPointerException when the message is null.
                Log.e("HomeFragment", "Failed to authenticate by config token: ".concat(it));
                return Unit.INSTANCE;
            }
            case 27: {
                Throwable it = (Throwable) p1;
                // Returns null when the throwable has no cause.
                return it.getCause();
            }
            case 28: {
                Throwable it = (Throwable) p1;
                // For example an IOException with message "x" gives "IOException(x)"; a null
                // message gives "IOException(null)".
                return it.getClass().getSimpleName() + "(" + it.getMessage() + ")";
            }
            // Any unlisted index returns the cause, exactly as case 27 does.
            default: {
                Throwable it = (Throwable) p1;
                return it.getCause();
            }
        }
    }
}
