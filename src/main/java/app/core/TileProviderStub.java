/*
 * Binder server side for a map tile provider: asInterface returns the local ITileProviderDelegate
 * when the binder lives in this process, otherwise a TileProviderProxy, and null for a null
 * binder. dispatchTransact unpacks incoming calls and hands each to getTile.
 */
package app.core;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public abstract class TileProviderStub extends RemoteStub implements ITileProviderDelegate {
    public static ITileProviderDelegate asInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.maps.model.internal.ITileProviderDelegate");
        return queryLocalInterface instanceof ITileProviderDelegate ? (ITileProviderDelegate) queryLocalInterface : new TileProviderProxy(iBinder, "com.google.android.gms.maps.model.internal.ITileProviderDelegate");
    }

    @Override
    public final boolean dispatchTransact(int code, Parcel parcel, Parcel parcel2, int flags) throws RemoteException {
        // Only transaction code 1 is handled; any other code returns false to report it as not
        // handled.
        if (code != 1) {
            return false;
        }
        int x = parcel.readInt();
        int y = parcel.readInt();
        int zoom = parcel.readInt();
        ParcelChecks.enforceNoDataAvail(parcel);
        Parcelable tile = getTile(x, y, zoom);
        parcel2.writeNoException();
        // The reply holds 0 for a missing tile, or 1 followed by the tile's parcel, so the caller
        // knows whether a tile follows.
        if (tile == null) {
            parcel2.writeInt(0);
        } else {
            parcel2.writeInt(1);
            tile.writeToParcel(parcel2, 1);
        }
        return true;
    }

    public TileProviderStub(String str) {
        super(str);
    }
}
