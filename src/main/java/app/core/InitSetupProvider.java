/*
 * Acts as a click-style action for the init setup screen, where the mode given at construction
 * decides what invoke returns. Mode 0 inflates the setup layout and binds its views into an
 * ActivityInitSetupBinding, failing with the name of the first absent view. Modes 1 to 3 read the
 * auth method, Google ID token and email extras from the activity's launch intent, and any other
 * mode reads the password extra. The activity is consulted only when invoke runs, so each call
 * sees the intent the activity holds at that moment.
 */
package app.core;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalrinia.vpn.site.R;
import com.dalrinia.vpn.ui.InitSetupActivity;
import com.dalrinia.vpn.ui.MeteorShowerView;
import com.dalrinia.vpn.ui.WaveBackgroundView;
import com.google.android.material.button.MaterialButton;

public final class InitSetupProvider implements ClickAction {
   /**
    * Selects the branch of invoke; values outside 0 to 3 fall through to the password lookup.
    */
   public final int mode;
   public final InitSetupActivity activity;

   public InitSetupProvider(InitSetupActivity activity, int mode) {
      this.mode = mode;
      this.activity = activity;
   }

   @Override
   public final Object invoke() {
      int mode = this.mode;
      int missingId;
      InitSetupActivity activity;
      int marker;
      Intent intent;
      switch (mode) {
         case 0:
            activity = this.activity;
            marker = InitSetupActivity.initMarker;
            // Inflated with no parent and without attaching, so the caller decides where the root
            // view ends up.
            View root = activity.getLayoutInflater().inflate(R.layout.activity_init_setup, null, false);
            // each lookup records its id so a missing view can be reported by name
            missingId = R.id.btnRetry;
            // The chain stops at the first null with missingId left on that view; e.g. if ivGlobe
            // is absent the message names ivGlobe, not any later view.
            MaterialButton btnRetry = (MaterialButton)Utils.findChildViewById(root, R.id.btnRetry);
            if (btnRetry != null) {
               missingId = R.id.ivGlobe;
               ImageView ivGlobe = (ImageView)Utils.findChildViewById(root, R.id.ivGlobe);
               if (ivGlobe != null) {
                  missingId = R.id.layoutSteps;
                  LinearLayout layoutSteps = (LinearLayout)Utils.findChildViewById(root, R.id.layoutSteps);
                  if (layoutSteps != null) {
                     missingId = R.id.meteorShower;
                     // meteorShower is only checked for presence and is not passed into the
                     // binding; the same holds for tvPoweredBy and waveBackground.
                     if ((MeteorShowerView)Utils.findChildViewById(root, R.id.meteorShower) != null) {
                        missingId = R.id.progressBar;
                        ProgressBar progressBar = (ProgressBar)Utils.findChildViewById(root, R.id.progressBar);
                        if (progressBar != null) {
                           missingId = R.id.spinner;
                           ProgressBar spinner = (ProgressBar)Utils.findChildViewById(root, R.id.spinner);
                           if (spinner != null) {
                              missingId = R.id.tvPoweredBy;
                              if ((TextView)Utils.findChildViewById(root, R.id.tvPoweredBy) != null) {
                                 missingId = R.id.tvStepLog;
                                 TextView tvStepLog = (TextView)Utils.findChildViewById(root, R.id.tvStepLog);
                                 if (tvStepLog != null) {
                                    missingId = R.id.tvSubtitle;
                                    TextView tvSubtitle = (TextView)Utils.findChildViewById(root, R.id.tvSubtitle);
                                    if (tvSubtitle != null) {
                                       missingId = R.id.tvTitle;
                                       TextView tvTitle = (TextView)Utils.findChildViewById(root, R.id.tvTitle);
                                       if (tvTitle != null) {
                                          missingId = R.id.waveBackground;
                                          if ((WaveBackgroundView)Utils.findChildViewById(root, R.id.waveBackground) != null) {
                                             // The root is cast to FrameLayout, so the layout's
                                             // top element must be one or this throws
                                             // ClassCastException.
                                             return new ActivityInitSetupBinding((FrameLayout)root, btnRetry, ivGlobe, layoutSteps, progressBar, spinner, tvStepLog, tvSubtitle, tvTitle);
                                          }
                                       }
                                    }
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }

            // Reached only when some lookup returned null; getResourceName turns the stored id
            // into its resource name for the message.
            StringBuilder message = new StringBuilder("Missing required view with ID: ");
            message.append(root.getResources().getResourceName(missingId));
            throw new NullPointerException(message.toString());
         case 1:
            activity = this.activity;
            marker = InitSetupActivity.initMarker;
            Intent launchIntent = activity.getIntent();
            String method;
            // getIntent can return null here, so the extra is read only when an intent exists.
            if (launchIntent != null) {
               method = launchIntent.getStringExtra("auth_method");
            } else {
               method = null;
            }

            // A missing intent and a missing extra both fall back to "device".
            if (method == null) {
               method = "device";
            }

            return method;
         case 2:
            activity = this.activity;
            marker = InitSetupActivity.initMarker;
            // Unlike the auth method, a missing token is returned as null with no default.
            intent = activity.getIntent();
            String idToken;
            if (intent != null) {
               idToken = intent.getStringExtra("google_idtoken");
            } else {
               idToken = null;
            }

            return idToken;
         case 3:
            activity = this.activity;
            marker = InitSetupActivity.initMarker;
            intent = activity.getIntent();
            String email;
            if (intent != null) {
               email = intent.getStringExtra("auth_email");
            } else {
               email = null;
            }

            return email;
         default:
            activity = this.activity;
            marker = InitSetupActivity.initMarker;
            intent = activity.getIntent();
            String password;
            if (intent != null) {
               password = intent.getStringExtra("auth_password");
            } else {
               password = null;
            }

            // Null when either the intent or the extra is absent.
            return password;
      }
   }
}
