/*
 * Runs one of four coroutine bodies from a single suspend-lambda class, and the kind field picks
 * which one. Kind 0 merges a bypass-save response into the activity's domain list and settings
 * cache. Kind 1 reports the result of a settings restore from a fragment. Kind 2 launches one
 * config check per entry of a list into a producer scope. Kind 3 runs an accept loop on a server
 * socket and launches one handler per connection. create copies the inputs into a fresh instance,
 * invoke runs that instance's invokeSuspend once, and none of the bodies returns the suspension
 * marker.
 */
package app.core;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.EmptySet;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.channels.ProducerScope;
import androidx.appcompat.app.AlertDialog;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import android.content.Context;
import android.widget.Toast;

import com.dalrinia.vpn.handler.MmkvManager;
import com.dalrinia.vpn.site.R;
import com.dalrinia.vpn.subscription.BypassSaveResponse;
import com.dalrinia.vpn.subscription.BypassSettingsResponse;
import com.dalrinia.vpn.ui.BypassZonesActivity;
import com.dalrinia.vpn.ui.MoreFragment;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import okhttp3.OkHttpClient;

// kind selects which of the four coroutine bodies this instance runs
public final class BypassCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final int kind;
    /**
     * first and second hold the inputs for each kind: the save response and a domain list for kind
     * 0, the restore message and a context for kind 1, the string list and HTTP client for kind 2,
     * and the server socket and proxy for kind 3.
     */
    public final Object first;
    public final Object second;
    /**
     * For kinds 0 and 1 this is the activity or fragment passed to the five-argument constructor;
     * for kinds 2 and 3 create stores the incoming scope here, and the body launches its children
     * into that scope.
     */
    public Object target;

    /**
     * This constructor leaves target null, and create assigns target right after building an
     * instance of kind 2 or 3.
     */
    public BypassCoroutine(Object first, Object second, Continuation continuation, int kind) {
        super(2, continuation);
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        switch (this.kind) {
            case 0:
                return new BypassCoroutine((BypassZonesActivity) this.target, (BypassSaveResponse) this.first, (List) this.second, continuation, 0);
            case 1:
                return new BypassCoroutine((MoreFragment) this.target, (String) this.first, (Context) this.second, continuation, 1);
            case 2:
                BypassCoroutine bypassCoroutine = new BypassCoroutine((ArrayList) this.first, (OkHttpClient) this.second, continuation, 2);
                bypassCoroutine.target = obj;
                return bypassCoroutine;
            default:
                BypassCoroutine bypassCoroutine2 = new BypassCoroutine((ServerSocket) this.first, (SpeedTestProxy) this.second, continuation, 3);
                bypassCoroutine2.target = obj;
                return bypassCoroutine2;
        }
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        switch (this.kind) {
            case 0:
                BypassCoroutine bypassCoroutine = (BypassCoroutine) create((CoroutineScope) p1, (Continuation) p2);
                Unit unit = Unit.INSTANCE;
                bypassCoroutine.invokeSuspend(unit);
                return unit;
            case 1:
                BypassCoroutine bypassCoroutine2 = (BypassCoroutine) create((CoroutineScope) p1, (Continuation) p2);
                Unit unit2 = Unit.INSTANCE;
                bypassCoroutine2.invokeSuspend(unit2);
                return unit2;
            case 2:
                BypassCoroutine bypassCoroutine3 = (BypassCoroutine) create((ProducerScope) p1, (Continuation) p2);
                Unit unit3 = Unit.INSTANCE;
                bypassCoroutine3.invokeSuspend(unit3);
                return unit3;
            default:
                BypassCoroutine bypassCoroutine4 = (BypassCoroutine) create((CoroutineScope) p1, (Continuation) p2);
                Unit unit4 = Unit.INSTANCE;
                bypassCoroutine4.invokeSuspend(unit4);
                return unit4;
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        switch (this.kind) {
            case 0:
                Object suspendState = IntrinsicsKt.getCOROUTINE_SUSPENDED();
                // Rethrows if the resume value is a failure result, so no UI or list work happens
                // after a failed start.
                ResultKt.throwOnFailure(obj);
                BypassZonesActivity bypassZonesActivity = (BypassZonesActivity) this.target;
                BypassSaveResponse bypassSaveResponse = (BypassSaveResponse) this.first;
                List list = (List) this.second;
                ArrayList arrayList = bypassZonesActivity.domains;
                // A finishing or destroyed activity gets no toast and no list or cache change.
                if (!bypassZonesActivity.isFinishing() && !bypassZonesActivity.isDestroyed()) {
                    // A null rejected list counts as empty, and blank entries are dropped, so the
                    // toast shows only when a non-blank name remains; for example ["a.com", " "]
                    // shows just a.com.
                    List<String> rejected = bypassSaveResponse.getRejected();
                    if (rejected == null) {
                        rejected = EmptyList.INSTANCE;
                    }
                    ArrayList arrayList2 = new ArrayList();
                    for (Object obj2 : rejected) {
                        if (!StringsKt.isBlank((String) obj2)) {
                            arrayList2.add(obj2);
                        }
                    }
                    if (!arrayList2.isEmpty()) {
                        // A limit of -1 means no truncation, so every rejected name is joined with
                        // ", ".
                        String joined = CollectionsKt.joinToString(arrayList2, ", ", "", "", -1, "...", null);
                        Toast.makeText(bypassZonesActivity, bypassZonesActivity.getString(R.string.bypass_domains_rejected, joined), Toast.LENGTH_LONG).show();
                    }
                    BypassSettingsResponse data = bypassSaveResponse.getData();
                    // Server data is applied only when the activity's current list still equals
                    // the list passed in as second; otherwise the local list is left alone.
                    if (data != null && CollectionsKt.toList(arrayList).equals(list)) {
                        List<String> domainsOff = data.getDomainsOff();
                        Collection<String> domains = data.getDomains();
                        // Disabled domains come first, then enabled ones, and duplicates are
                        // removed, with the first occurrence kept.
                        List allDomains = CollectionsKt.distinct(CollectionsKt.plus((Iterable) (domainsOff != null ? domainsOff : EmptyList.INSTANCE), domains));
                        ArrayList arrayList3 = new ArrayList();
                        for (Object obj3 : arrayList) {
                            if (allDomains.contains((String) obj3)) {
                                arrayList3.add(obj3);
                            }
                        }
                        ArrayList arrayList4 = new ArrayList();
                        for (Object obj4 : allDomains) {
                            if (!arrayList.contains((String) obj4)) {
                                arrayList4.add(obj4);
                            }
                        }
                        // New server domains come first, then local domains the server still
                        // returns, in their local order. For example, local [a,b,c] with off [d]
                        // and domains [a,c] gives merged [d,a,c], and b is dropped.
                        List merged = CollectionsKt.plus((Collection) arrayList4, (Iterable) arrayList3);
                        // When the server sends no off list, the activity's current off set is
                        // kept.
                        Set offSet = domainsOff != null ? CollectionsKt.toSet(domainsOff) : bypassZonesActivity.domainsOff;
                        // The list is rewritten, cached and refreshed only when the merged order
                        // differs or the off set changed, so an identical response causes no
                        // write.
                        if (!merged.equals(CollectionsKt.toList(arrayList)) || !Intrinsics.areEqual(offSet, bypassZonesActivity.domainsOff)) {
                            // The list is refilled in place, so the activity keeps the same list
                            // object.
                            arrayList.clear();
                            arrayList.addAll(merged);
                            bypassZonesActivity.domainsOff = offSet;
                            boolean enabled = bypassZonesActivity.enabled;
                            List zoneList = CollectionsKt.toList(bypassZonesActivity.zones);
                            List<String> list2 = arrayList;
                            ArrayList arrayList5 = new ArrayList();
                            for (Object obj5 : list2) {
                                // A null off set counts as empty, which makes every domain
                                // enabled.
                                if (!(offSet != null ? offSet : EmptySet.INSTANCE).contains((String) obj5)) {
                                    arrayList5.add(obj5);
                                }
                            }
                            Set set = bypassZonesActivity.getZonesOff();
                            // zonesOff and the off list stay null when there is nothing to record,
                            // and the off list keeps the merged order.
                            List zonesOffList = set != null ? CollectionsKt.toList(set) : null;
                            ArrayList offList = null;
                            if (offSet != null) {
                                ArrayList arrayList6 = new ArrayList();
                                for (Object obj6 : list2) {
                                    if (offSet.contains((String) obj6)) {
                                        arrayList6.add(obj6);
                                    }
                                }
                                offList = arrayList6;
                            }
                            // The snapshot is written to the cache before refreshUi, so the
                            // refreshed UI matches the stored settings.
                            String json = new Gson().toJson(new BypassSettingsResponse(enabled, zoneList, arrayList5, zonesOffList, offList, null));
                            MmkvManager.INSTANCE.encodeSettings("bypass_settings_cache", json);
                            bypassZonesActivity.refreshUi();
                        }
                    }
                }
                return Unit.INSTANCE;
            case 1:
                Context context = (Context) this.second;
                String str = (String) this.first;
                Object suspendState2 = IntrinsicsKt.getCOROUTINE_SUSPENDED();
                ResultKt.throwOnFailure(obj);
                MoreFragment moreFragment = (MoreFragment) this.target;
                // A null binding means the fragment's view is gone, so nothing is shown.
                if (moreFragment.binding != null) {
                    // A null message means success and only a toast; otherwise the text goes in a
                    // dialog whose neutral button hands the same text to DialogClickHandler.
                    if (str == null) {
                        Toast.makeText(context, R.string.settings_restore_success, Toast.LENGTH_LONG).show();
                    } else {
                        try {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                            alertDialogBuilder.setTitle(R.string.settings_restore_data);
                            alertDialogBuilder.setMessage(str);
                            alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
                            DialogClickHandler dialogClickHandler = new DialogClickHandler(context, 2, str);
                            alertDialogBuilder.setNeutralButton(android.R.string.copy, dialogClickHandler);
                            alertDialogBuilder.show();
                        } catch (Exception unused) {
                            Toast.makeText(context, moreFragment.getString(R.string.settings_restore_failed, str), Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return Unit.INSTANCE;
            case 2:
                ProducerScope channelScope = (ProducerScope) this.target;
                Object suspendState3 = IntrinsicsKt.getCOROUTINE_SUSPENDED();
                ResultKt.throwOnFailure(obj);
                // Each string gets its own child coroutine in the producer scope, and each check
                // task receives that scope.
                Iterator it = ((ArrayList) this.first).iterator();
                while (it.hasNext()) {
                    String str2 = (String) it.next();
                    // str2 and client are captured per iteration for the launched lambda.
                    OkHttpClient client = (OkHttpClient) this.second;
                    BuildersKt.launch(channelScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, cont) -> new SdkConfigCheckTask(str2, client, channelScope, null).run((Continuation) cont));
                }
                return Unit.INSTANCE;
            default:
                CoroutineScope taskScope = (CoroutineScope) this.target;
                SpeedTestProxy speedTestProxy = (SpeedTestProxy) this.second;
                Object suspendState4 = IntrinsicsKt.getCOROUTINE_SUSPENDED();
                ResultKt.throwOnFailure(obj);
                ServerSocket serverSocket = (ServerSocket) this.first;
                // Cancellation is checked only between accepts, because a blocked accept returns
                // only on a new connection or when the socket closes.
                while (CoroutineScopeKt.isActive(taskScope) && !serverSocket.isClosed()) {
                    Socket accept;
                    try {
                        accept = serverSocket.accept();
                    } catch (IOException e) {
                        // A failure after the socket was closed ends the loop without logging;
                        // only failures on an open socket are logged.
                        if (!serverSocket.isClosed()) {
                            LogHelper2.warn("accept failed: ", e.getMessage(), "SpeedTestTTProxy");
                        }
                        return Unit.INSTANCE;
                    }
                    // Each accepted socket is handled in its own child coroutine, so a slow
                    // connection does not stall the accept loop.
                    BuildersKt.launch(taskScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new VpnSuspendTask(speedTestProxy, accept, null, 1));
                }
                return Unit.INSTANCE;
        }
    }

    /**
     * create uses this constructor for kinds 0 and 1, which sets target directly.
     */
    public BypassCoroutine(Object target, Object first, Object second, Continuation continuation, int kind) {
        super(2, continuation);
        this.kind = kind;
        this.target = target;
        this.first = first;
        this.second = second;
    }
}
