/*
 * Supplies the window layout component from the device's window extensions, or null whenever it
 * cannot be obtained. invoke delegates to the static getter, which needs a class loader, API level
 * 24 or higher and four passing reflection checks before it calls the extensions provider.
 */
package app.core;

import android.os.Build;

import androidx.window.extensions.WindowExtensionsProvider;
import androidx.window.extensions.layout.WindowLayoutComponent;

public final class LayoutComponentSupplier extends ArityLambda implements ClickAction {
    public static final LayoutComponentSupplier INSTANCE = new LayoutComponentSupplier(0);

    @Override
    public final Object invoke() {
        return getWindowLayoutComponent();
    }

    public static WindowLayoutComponent getWindowLayoutComponent() {
        // The class loader comes from ExtensionsSafety; without one the method goes straight to
        // returning null.
        ClassLoader vendorApiLevel1Compatibility = ExtensionsSafety.class.getClassLoader();
        if (vendorApiLevel1Compatibility != null) {
            Lazy windowExtensionsLoader = ExtensionsSafety.loader;
            if (Build.VERSION.SDK_INT < 24) {
                return null;
            }
            // The four checks run in the order 3, 1, 2, 0 and short-circuit, so the first one that
            // fails returns null without running the rest.
            if (!ExtensionsSafety.checkValid(new ReflectionCheck(vendorApiLevel1Compatibility, 3)) || !ExtensionsSafety.checkValid(new ReflectionCheck(vendorApiLevel1Compatibility, 1)) || !ExtensionsSafety.checkValid(new ReflectionCheck(vendorApiLevel1Compatibility, 2)) || !ExtensionsSafety.checkValid(new ReflectionCheck(vendorApiLevel1Compatibility, 0))) {
                return null;
            }
            // Even after every check passes, the provider may refuse with
            // UnsupportedOperationException, and that case also becomes null.
            try {
                return WindowExtensionsProvider.getWindowExtensions().getWindowLayoutComponent();
            } catch (UnsupportedOperationException unused) {
                return null;
            }
        }
        return null;
    }

    public LayoutComponentSupplier(int i) {
        super(i);
    }
}
