/*
 * A Function2 that applies top and bottom inset values, passed as Integers, to two views looked up
 * by id under the root. The top inset becomes the header's top margin. Both insets plus fixed
 * offsets become the scroll view's vertical padding. Either view is skipped when it is not found.
 */
package app.core;

import kotlin.jvm.functions.Function2;
import kotlin.Unit;
import android.view.View;
import android.view.ViewGroup;

import com.dalrinia.vpn.site.R;

public final class InsetsApplier implements Function2 {

   public final View rootView;
   public final int scrollTopOffset;
   public final int scrollBottomOffset;

   public InsetsApplier(View rootView, int scrollTopOffset, int scrollBottomOffset) {
      this.rootView = rootView;
      this.scrollTopOffset = scrollTopOffset;
      this.scrollBottomOffset = scrollBottomOffset;
   }

   @Override
   public final Object invoke(Object topInset, Object bottomInset) {
      int top = (Integer) topInset;
      int bottom = (Integer) bottomInset;
      View header = rootView.findViewById(R.id.pwHeader);
      if(header != null) {
         ViewGroup.LayoutParams layoutParams = header.getLayoutParams();
         // A header without margin params is left unchanged.
         if(!(layoutParams instanceof ViewGroup.MarginLayoutParams)) {
            layoutParams = null;
         }
         ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)layoutParams;
         // The params are set again only when the margin actually differs, because setLayoutParams
         // requests a new layout pass.
         if(marginParams != null && marginParams.topMargin != top) {
            marginParams.topMargin = top;
            header.setLayoutParams(marginParams);
         }
      }
      View scroll = rootView.findViewById(R.id.pwScroll);
      if(scroll != null) {
         ViewGroup scrollGroup = scroll instanceof ViewGroup ? (ViewGroup)scroll : null;
         if(scrollGroup != null) {
            // Turning clip-to-padding off lets content scroll into the padded areas instead of
            // being cut off at them.
            scrollGroup.setClipToPadding(false);
         }
         // For example, a top inset of 24 with scrollTopOffset 16 gives a top padding of 40; left
         // and right padding keep their current values.
         scroll.setPadding(scroll.getPaddingLeft(), top + this.scrollTopOffset, scroll.getPaddingRight(), bottom + this.scrollBottomOffset);
      }
      return Unit.INSTANCE;
   }
}
