/*
 * Binder interface that returns a map FeatureStyle for a given style request.
 */
package app.core;

import android.os.IInterface;

import com.google.android.gms.maps.model.FeatureStyle;

public interface FeatureStyleService extends IInterface {
    FeatureStyle getFeatureStyle(FeatureStyleRequest featureStyleOptions);
}
