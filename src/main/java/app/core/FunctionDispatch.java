/*
 * Packs twelve unrelated one-argument callbacks into one Function1. kind picks the branch in
 * invoke, and target is the object that branch works on, cast to the type the branch expects. A
 * target or argument of the wrong type for its kind fails with ClassCastException only when invoke
 * runs. The Mutex constructor always yields kind 4, while the general constructor takes the kind
 * directly. Any kind above 10 falls through to the TOML key branch.
 */
package app.core;

import android.content.ClipData;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.sync.Mutex;
import kotlinx.serialization.descriptors.SerialDescriptor;

import com.akuleshov7.ktoml.parsers.TomlMultilineString;
import com.akuleshov7.ktoml.tree.nodes.TomlNode;
import com.akuleshov7.ktoml.tree.nodes.TomlTable;
import com.akuleshov7.ktoml.tree.nodes.pairs.keys.TomlKey;
import com.dalrinia.vpn.handler.EntryWalk;
import com.dalrinia.vpn.handler.PushReminderHost;
import com.dalrinia.vpn.handler.TelemetryQueue;
import com.dalrinia.vpn.lifecycle.LifecycleDebugPicker;
import com.dalrinia.vpn.lifecycle.LifecycleDebugPicker$poll$1;
import com.dalrinia.vpn.viewmodel.MainViewModel;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;

public final class FunctionDispatch implements Function1 {
    public final Object target;
    public final int kind;

    public FunctionDispatch(Mutex mutex, LockRequest request) {
        kind = 4;
        target = mutex;
    }

    @Override
    public final Object invoke(Object obj) {
        int i = kind;
        String clipText = null;
        Unit unit = Unit.INSTANCE;
        Object obj2 = target;
        switch (i) {
            case 0:
                // Comparing by identity prints "(this Collection)" instead of recursing when a
                // collection contains itself.
                return obj == ((Collection) obj2) ? "(this Collection)" : String.valueOf(obj);
            case 1:
                return EntryWalk.rankWithMap((LinkedHashMap) obj2, (RouteEntry) obj);
            case 2:
                return LifecycleDebugPicker$poll$1.onScreensRefreshed((LifecycleDebugPicker) obj2, (Boolean) obj);
            case 3:
                // The throwable is ignored; this branch only clears the view model's
                // recheckScheduled flag.
                Throwable th = (Throwable) obj;
                ((MainViewModel) obj2).recheckScheduled = false;
                return unit;
            case 4:
                // Releases the mutex with a null owner whether or not a throwable was passed.
                Throwable th2 = (Throwable) obj;
                ((Mutex) obj2).unlock(null);
                return unit;
            case 5:
                int intValue = ((Integer) obj).intValue();
                SerialDescriptor requestInterceptor = (SerialDescriptor) obj2;
                // For index 0 of a descriptor whose element is "port" of type "kotlin.Int", this
                // yields "port: kotlin.Int".
                return requestInterceptor.getElementName(intValue) + ": " + requestInterceptor.getElementDescriptor(intValue).getSerialName();
            case 6:
                return PushReminderHost.logEvent((FirebaseAnalytics) obj2, (String) obj);
            case 7:
                boolean booleanValue = ((Boolean) obj).booleanValue();
                UserFragment userProvider = (UserFragment) obj2;
                // The boolean argument directly enables or disables the host's toggle.
                userProvider.host.toggle.setEnabled(booleanValue);
                return unit;
            case 8:
                int intValue2 = ((Integer) obj).intValue();
                ClipData.Item itemAt = ((ClipData) obj2).getItemAt(intValue2);
                if (itemAt != null) {
                    CharSequence text = itemAt.getText();
                    if (text != null) {
                        clipText = text.toString();
                    }
                }
                // A missing item, or one without text, gives an empty string, never null.
                return clipText == null ? "" : clipText;
            case 9:
                return TelemetryQueue.checkEvent((HashSet) obj2, (TelemetryQueue.Event) obj);
            case 10:
                return TomlMultilineString.a((TomlMultilineString) obj2, (String) obj);
            default:
                return TomlNode.a((TomlKey) obj2, (TomlTable) obj);
        }
    }

    public FunctionDispatch(Object obj, int i) {
        kind = i;
        target = obj;
    }
}
