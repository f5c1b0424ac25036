/*
 * Routes text size changes for an AppCompatTextView through a static AppCompatTextView method,
 * passing the held view, unit and size.
 */
package app.core;

import androidx.appcompat.widget.AppCompatTextView;

public final class TextSizeAdapter extends TextViewAdapter {
   public final AppCompatTextView textView;

   public TextSizeAdapter(AppCompatTextView view) {
      super(view);
      this.textView = view;
   }

   @Override
   public final void setTextSize(int unit, float size) {
      AppCompatTextView.f(this.textView, unit, size);
   }
}
