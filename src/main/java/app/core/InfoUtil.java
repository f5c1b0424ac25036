package app.core;

import android.view.View;
import android.widget.FrameLayout;
import androidx.viewbinding.ViewBinding;

/** View binding of the bottomBarContainer frame that the legal/about/statistics layouts hold. */
public final class InfoUtil implements ViewBinding {
  public final FrameLayout root;

  public InfoUtil(FrameLayout root) {
    this.root = root;
  }

  @Override
  public FrameLayout getRoot() {
    return root;
  }

  public static InfoUtil bind(View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    return new InfoUtil((FrameLayout) rootView);
  }
}
