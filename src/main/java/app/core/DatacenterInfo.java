/*
 * Value type that describes a datacenter by its code, city, country and map position (a Maps
 * LatLng). Equality, hashing and the text form cover all four fields. Two instances are equal
 * exactly when each pair of fields is equal.
 */
package app.core;

import com.google.android.gms.maps.model.LatLng;
import kotlin.jvm.internal.Intrinsics;

public final class DatacenterInfo {
    public final String code;
    public final String city;
    public final String country;
    public final LatLng location;

    public DatacenterInfo(String str, String str2, String str3, LatLng latLng) {
        this.code = str;
        this.city = str2;
        this.country = str3;
        this.location = latLng;
    }

    @Override
    public final boolean equals(Object other) {
        // Fields are compared with Intrinsics.areEqual, which treats two nulls as equal and calls
        // equals otherwise.
        if (this == other) {
            return true;
        }
        if (!(other instanceof DatacenterInfo)) {
            return false;
        }
        DatacenterInfo datacenter = (DatacenterInfo) other;
        if (!Intrinsics.areEqual(this.code, datacenter.code)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.city, datacenter.city)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.country, datacenter.country)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.location, datacenter.location)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Calls hashCode on each field directly, so all four fields must be non-null. Result is
        // ((h(code)*31 + h(city))*31 + h(country))*31 + h(location).
        int c = ((this.code.hashCode() * 31 + this.city.hashCode()) * 31 + this.country.hashCode()) * 31;
        return this.location.hashCode() + c;
    }

    @Override
    public final String toString() {
        String str = this.code;
        String str2 = this.city;
        String str3 = this.country;
        LatLng latLng = this.location;
        StringBuilder sb = new StringBuilder("DatacenterInfo(code=");
        sb.append(str);
        sb.append(", city=");
        sb.append(str2);
        sb.append(", country=");
        sb.append(str3);
        sb.append(", location=");
        sb.append(latLng);
        sb.append(")");
        return sb.toString();
    }
}
