/*
 * Looks up the ExtraCroppingQuirk from QuirkRegistry.quirks by its class; the constructor argument
 * is ignored, since every value takes the default branch.
 */
package app.core;

import androidx.camera.camera2.internal.compat.quirk.ExtraCroppingQuirk;

public final class ExtraCroppingQuirkHolder
{
    public final ExtraCroppingQuirk quirk;
    
    public ExtraCroppingQuirkHolder(final int n) {
        switch (n) {
            default: {
                this.quirk = (ExtraCroppingQuirk)QuirkRegistry.quirks.get(ExtraCroppingQuirk.class);
            }
        }
    }
}
