/*
 * One ActivityResultCallback is shared by three launchers of the home screen, and kind chooses how
 * the result is read. Kind 0 takes a Boolean grant result and, when it is granted, launches the
 * scanner activity through the fragment's file-pick launcher. Kind 1 takes the scanner's result
 * and rejects it when a hand-added config already exists or a stored config matches it; otherwise
 * it starts an import coroutine. Any other kind starts the VPN through the connect handler after
 * an OK result.
 */
package app.core;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;
import kotlinx.coroutines.Dispatchers;
import kotlin.jvm.internal.Intrinsics;
import androidx.lifecycle.LifecycleOwner;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.dalrinia.transport.dto.ProfileItem;
import com.dalrinia.transport.dto.ServersCache;
import com.dalrinia.vpn.handler.MmkvManager;
import com.dalrinia.vpn.site.R;
import com.dalrinia.vpn.ui.HomeFragment;
import com.dalrinia.vpn.ui.LinkCodeScannerActivity;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class HomeResultCallback implements ActivityResultCallback {

   public final int kind;
   public final HomeFragment fragment;

   public HomeResultCallback(HomeFragment fragment, int kind) {
      this.kind = kind;
      this.fragment = fragment;
   }

   @Override
   public final void onActivityResult(Object result) {
      int kind = this.kind;
      HomeFragment fragment = this.fragment;
      switch(kind) {
         case 0:
            // The cast fails if a kind 0 callback is registered with a contract whose result is
            // not a Boolean.
            Boolean isGranted = (Boolean)result;
            AtomicBoolean permissionRefreshFlag = HomeFragment.refreshInFlight;
            Intrinsics.checkNotNullParameter(isGranted, "isGranted");
            if(isGranted.booleanValue()) {
               fragment.getFilePickLauncher().launch(new Intent(fragment.requireContext(), LinkCodeScannerActivity.class));
            }
            else {
               // On denial only a toast is shown; nothing is retried.
               Context context = fragment.requireContext();
               Intrinsics.checkNotNullExpressionValue(context, "requireContext(...)");
               ToastHelper.showToast(context, R.string.toast_permission_denied);
            }
            return;
         case 1:
            ActivityResult scanResult = (ActivityResult)result;
            AtomicBoolean scanRefreshFlag = HomeFragment.refreshInFlight;
            Intrinsics.checkNotNullParameter(scanResult, "it");
            // Cancelled or failed scans are ignored.
            if(scanResult.getResultCode() != Activity.RESULT_OK) {
               return;
            }
            Intent data = scanResult.getData();
            if(data != null) {
               // A missing data intent, a missing extra or an empty string all end the callback
               // with no message.
               String scanned = data.getStringExtra("SCAN_RESULT");
               if(scanned != null && scanned.length() != 0) {
                  ArrayList servers = fragment.getViewModel().servers;
                  // configs without a subscription id were added by hand
                  int manualCount = 0;
                  if(servers == null || !servers.isEmpty()) {
                     for(Object item: servers) {
                        String subscriptionId = ((ServersCache)item).getProfile().getSubscriptionId();
                        // The count rises only for null or empty ids, and the negative check
                        // catches int overflow and throws through the collections helper. For
                        // example, ids "s1", "" and null give a count of 2.
                        if((subscriptionId == null || subscriptionId.length() == 0) && ++manualCount < 0) {
                           CollectionsKt.throwCountOverflow();
                           throw null;
                        }
                     }
                  }
                  // A single hand-added config is enough to block any further scan import.
                  if(manualCount >= 1) {
                     Context limitContext = fragment.requireContext();
                     Intrinsics.checkNotNullExpressionValue(limitContext, "requireContext(...)");
                     ToastHelper.showToast(limitContext, R.string.max_third_party_configs_reached);
                     return;
                  }
                  boolean exists = false;
                  for(Object entry: fragment.getViewModel().servers) {
                     // Each stored entry is decoded by its guid; entries that fail to decode or
                     // lack a server or port are skipped.
                     ProfileItem profileItem = MmkvManager.INSTANCE.decodeServerConfig(((ServersCache)entry).getGuid());
                     if(profileItem != null) {
                        String server = profileItem.getServer();
                        if(server != null) {
                           String serverPort = profileItem.getServerPort();
                           if(serverPort != null) {
                              String port = serverPort.toString();
                              if(port != null && server.length() > 0 && port.length() > 0 && StringsKt.contains(scanned, server, false) && StringsKt.contains(scanned, port, false)) {
                                 exists = true;
                                 break;
                              }
                           }
                        }
                     }
                  }
                  if(exists) {
                     Context duplicateContext = fragment.requireContext();
                     Intrinsics.checkNotNullExpressionValue(duplicateContext, "requireContext(...)");
                     ToastHelper.showMessage(duplicateContext, R.string.config_already_exists);
                     return;
                  }
                  FragmentHomeBinding binding = fragment.getBinding();
                  // Throws if the binding is null, before the progress bar is touched.
                  Intrinsics.checkNotNull(binding);
                  // Progress is shown before the import starts on the IO
                  // dispatcher, in a scope taken from the view's lifecycle owner.
                  binding.layoutProgressBar.setVisibility(View.VISIBLE);
                  LifecycleOwner lifecycleOwner = fragment.getViewLifecycleOwner();
                  Intrinsics.checkNotNullExpressionValue(lifecycleOwner, "getViewLifecycleOwner(...)");
                  // The view owner's lifecycleScope cancels the import coroutine when the view is
                  // destroyed.
                  CoroutineScope scope = androidx.lifecycle.LifecycleOwnerKt.getLifecycleScope(lifecycleOwner);
                  CoroutineDispatcher dispatcher = Dispatchers.getIO();
                  // The callback returns right after launching; the import runs asynchronously and
                  // its outcome is not awaited here.
                  BuildersKt.launch(scope, dispatcher, CoroutineStart.DEFAULT, new ImportConfigAction(null, fragment, scanned));
                  return;
               }
            }
            return;
         // Any kind other than 0 or 1 ends up here.
         default:
            ActivityResult vpnResult = (ActivityResult)result;
            AtomicBoolean vpnRefreshFlag = HomeFragment.refreshInFlight;
            Intrinsics.checkNotNullParameter(vpnResult, "result");
            // Results other than OK do nothing.
            if(vpnResult.getResultCode() == Activity.RESULT_OK) {
               Context vpnContext = fragment.getContext();
               // A detached fragment returns null here, so the VPN is not started.
               if(vpnContext != null) {
                  ((ConnectButton)fragment.getConnectHandler()).startVpn(vpnContext);
               }
            }
      }
   }
}
