/*
 * Builds window insets by forwarding each type mask and its values, both converted to platform
 * form, to the underlying platform builder.
 */
package app.core;

public class InsetsCallback extends InsetsBuilder {
    public InsetsCallback() {
    }
    public InsetsCallback(WindowInsetsCompat windowInsets) {
        super(windowInsets);
    }

    @Override
    public void applyInsets(int typeMask, InsetValues insets) {
        platformBuilder.setInsets(InsetTypes.toPlatformType(typeMask), insets.toPlatformInsets());
    }
}
