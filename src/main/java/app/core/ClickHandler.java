/*
 * Handles a tap on a server row inside a group, picking one of three outcomes from flags fixed at
 * construction. Assigned is checked first, so an assigned row whose protocol is unavailable still
 * shows the dialog rather than the toast. Only a row that is neither assigned nor blocked passes
 * its server id to the adapter's features callback.
 */
package app.core;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.dalrinia.vpn.site.R;
import com.dalrinia.vpn.site.databinding.ItemServerInGroupBinding;

public final class ClickHandler implements View.OnClickListener {
 public final ItemServerInGroupBinding container;
 public final boolean assigned;
 public final boolean protocolAvailable;
 public final ServerGroupAdapter callback;
 public final ServerItem location;

 public ClickHandler(ItemServerInGroupBinding container, boolean assigned, boolean protocolAvailable,
                     ServerGroupAdapter callback, ServerItem location) {
  this.container = container;
  this.assigned = assigned;
  this.protocolAvailable = protocolAvailable;
  this.callback = callback;
  this.location = location;
 }

 @Override
 public void onClick(View v) {
  // The binding's root must really be a LinearLayout, otherwise this cast throws before any branch
  // runs.
  Context ctx = ((LinearLayout) container.root).getContext();

  if (assigned) {
   AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
   builder.setTitle(R.string.vpn_location_assigned_title);
   builder.setMessage(R.string.vpn_location_assigned_body);
   builder.setPositiveButton(android.R.string.ok, null);
   builder.show();
  } else if (!protocolAvailable) {
   Toast.makeText(ctx, ctx.getString(R.string.vpn_location_protocol_unavailable), Toast.LENGTH_SHORT).show();
  } else {
   callback.getFeaturesView().invoke(location.getServerId());
  }
 }
}
