// Stand-in for the device's VPN manager under Robolectric, which has none: VpnService.Builder.establish
// hands out a descriptor as the system does for a tun interface (here a temporary file's), or null, as the
// system answers an app whose VPN permission was taken back, while refused is set. Registered for every
// Robolectric run in src/test/resources/robolectric.properties.
package com.dalrinia.vpn;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VpnService.Builder.class)
public class TunStandIn {
  public static volatile boolean refused;

  @Implementation
  protected ParcelFileDescriptor establish() throws IOException {
    if (refused) return null;
    File tun = File.createTempFile("tun", null);
    tun.deleteOnExit();
    return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
  }
}
