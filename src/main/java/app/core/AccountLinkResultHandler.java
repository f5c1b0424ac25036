package app.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.app.AlertDialog;

import com.dalrinia.vpn.site.R;
import com.dalrinia.vpn.ui.AccountLinkActivity;

import java.util.regex.Pattern;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class AccountLinkResultHandler implements ActivityResultCallback {
    /**
     * Selects the branch in onActivityResult: 0, 1, or any other value for the permission
     * callback.
     */
    public final int mode;
   public final AccountLinkActivity activity;

   public AccountLinkResultHandler(AccountLinkActivity activity, int mode) {
      this.mode = mode;
        this.activity = activity;
   }

   @Override
   public final void onActivityResult(Object value) {
       int mode = this.mode;
       AccountLinkActivity activity = this.activity;
       switch (mode) {
           case 0:
           {
               // Mode 0 ignores the result code and data, so any return refetches the merge code.
               ActivityResult result = (ActivityResult)value;
               Intrinsics.checkNotNullParameter(result, "it");
               activity.fetchMergeCode();
           }
           return;

           case 1:
           {
               ActivityResult result = (ActivityResult)value;
               Intrinsics.checkNotNullParameter(result, "it");
               Intent data = result.getData();
               // For any code but RESULT_OK, only the MANUAL_ENTRY extra leads
               // to an action.
               if (result.getResultCode() == Activity.RESULT_OK) {
                   String scanned;
                   if (data != null) {
                       // A missing intent or missing SCAN_RESULT extra leaves scanned null, and
                       // null or empty text ends handling without any message.
                       scanned = data.getStringExtra("SCAN_RESULT");
                   } else {
                       scanned = null;
                   }

                   if (scanned != null && scanned.length() != 0) {
                       // Surrounding whitespace is trimmed before any matching, so " ABC " is
                       // tested as "ABC".
                       String text = StringsKt.trim(scanned).toString();
                       // A true return means the gift-code handler consumed the text, so no link
                       // or merge parsing happens.
                       if (!activity.handleGiftCode(text)) {
                           String queryCode;
                           try {
                               Uri uri = Uri.parse(text);
                               if (!uri.isHierarchical()
                                       || !Intrinsics.areEqual(uri.getScheme(), "sampleapp")
                                       || !Intrinsics.areEqual(uri.getHost(), "link-code")) {
                                   uri = null;
                               }
                               if (uri != null) {
                                   queryCode = uri.getQueryParameter("code");
                               } else {
                                   queryCode = null;
                               }
                           } catch (Exception e) {
                               queryCode = null;
                           }

                           String code;
                           if (queryCode != null) {
                               // The query value goes through the same normalization as raw text
                               // in the fallback branch before it is validated.
                               code = LinkCodeUtils.normalizeCode(queryCode);
                           } else {
                               code = null;
                           }

                           AccountLinkBinding binding;
                           if (code != null && LinkCodeUtils.isValidCode(code)) {
                               binding = activity.binding;
                               // binding is read again before each use, and a null binding throws
                               // through the Kotlin helper, so the following return is not reached
                               // in normal flow.
                               if (binding == null) {
                                   Intrinsics.throwUninitializedPropertyAccessException("binding");
                                   return;
                               }

                               binding.inputField.setText(code);
                               binding = activity.binding;
                               if (binding == null) {
                                   Intrinsics.throwUninitializedPropertyAccessException("binding");
                                   return;
                               }

                               // The scroll area shows the filled-in code
                               // before confirmation is asked.
                               binding.scrollContainer.setVisibility(View.VISIBLE);
                               // Tag 0 marks a code that came from a link-code URI.
                               activity.confirmLink(new ConfirmLinkAction(activity, code, 0));
                           } else {
                               // When no valid URI code was found, the whole trimmed text is
                               // normalized and tested as a code itself.
                               String normalized = LinkCodeUtils.normalizeCode(text);
                               if (LinkCodeUtils.isValidCode(normalized)) {
                                   AccountLinkBinding codeBinding = activity.binding;
                                   if (codeBinding == null) {
                                       Intrinsics.throwUninitializedPropertyAccessException("binding");
                                       return;
                                   }

                                   codeBinding.inputField.setText(normalized);
                                   binding = activity.binding;
                                   if (binding == null) {
                                       Intrinsics.throwUninitializedPropertyAccessException("binding");
                                       return;
                                   }

                                   binding.scrollContainer.setVisibility(View.VISIBLE);
                                   // Tag 1 marks a code scanned as plain text.
                                   activity.confirmLink(new ConfirmLinkAction(activity, normalized, 1));
                               } else {
                                   // token stays null unless every merge check passes; a parse
                                   // exception is swallowed, so the text falls through to the
                                   // invalid-code toast.
                                   String token = null;
                                   try {
                                       Uri uri = Uri.parse(text);
                                       if (Intrinsics.areEqual(uri.getScheme(), "sampleapp") && Intrinsics.areEqual(uri.getHost(), "merge")) {
                                           String candidate = uri.getQueryParameter("token");
                                           if (candidate != null) {
                                               int length = candidate.length();
                                               // Token length must be 32 to 256 inclusive, and
                                               // every character must be a letter, digit, dot,
                                               // underscore, hyphen, equals sign, plus or slash.
                                               if (32 <= length && length < 257) {
                                                   Pattern pattern = Pattern.compile("^[A-Za-z0-9._\\-=+/]+$");
                                                   Intrinsics.checkNotNullExpressionValue(pattern, "compile(...)");
                                                   if (pattern.matcher(candidate).matches()) {
                                                       token = candidate;
                                                   }
                                               }
                                           }
                                       }
                                   } catch (Exception e) {
                                   }

                                   if (token != null) {
                                       // Merge tokens skip the input field and scroll container
                                       // and go straight to confirmLink with tag 2.
                                       activity.confirmLink(new ConfirmLinkAction(activity, token, 2));
                                       return;
                                   }

                                   // Reached only when the text is neither a valid code nor a
                                   // valid merge token.
                                   ToastHelper2.makeText(1, activity, activity.getString(R.string.account_link_code_invalid)).show();
                               }
                           }
                       }
                   }
               } else if (data != null && data.getBooleanExtra("MANUAL_ENTRY", false)) {
                   activity.showCodeEntry();
               }

               return;
           }

           default: {
               // Unboxing the Boolean means a null value would throw a NullPointerException here.
               boolean granted = (Boolean)value;
               if (granted) {
                   activity.launchScanner();
               } else {
                   // The denial dialog is shown only while the activity is alive; otherwise
                   // nothing happens and the activity stays open.
                   if (!activity.isFinishing() && !activity.isDestroyed()) {
                       AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                       builder.setMessage(R.string.qr_camera_denied);
                       // The positive button opens the system app-details settings screen,
                       // addressed by a package: URI built from the activity's own package name.
                       builder.setPositiveButton(R.string.home_alert_open_settings, (dialog, which) -> activity.startActivity(
                               new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null))));
                       builder.setNegativeButton(android.R.string.cancel, null);
                       // Any dismissal, including the one that follows pressing either button,
                       // finishes the activity.
                       builder.setOnDismissListener(dialog -> activity.finish());
                       builder.show();
                   }
               }

               return;
           }
       }
   }
}
