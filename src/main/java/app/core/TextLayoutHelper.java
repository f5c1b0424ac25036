/*
 * Base for helpers that configure a StaticLayout.Builder from a TextView. Subclasses implement
 * applyLayout, and isHorizontallyScrollable reads the view's horizontal scrolling flag
 * reflectively, passing false as the default.
 */
package app.core;

import android.text.StaticLayout;
import android.widget.TextView;

public abstract class TextLayoutHelper {

    public boolean isHorizontallyScrollable(TextView textView) {
        return (Boolean) ReflectionUtils.invokeMethod(
                "getHorizontallyScrolling",
                textView,
                Boolean.FALSE);
    }

    public abstract void applyLayout(
            android.text.StaticLayout.Builder builder,
            TextView textView);
}
