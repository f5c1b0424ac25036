// Stand-in for the device's credential service (android.credentials.CredentialManager) under Robolectric:
// the framework provider that androidx.credentials picks on Android 14 and later. It answers every
// credential request as a device with no Google account does: no credential. Registered for every
// Robolectric run in src/test/resources/robolectric.properties.
package credentials;

import android.content.Context;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;
import java.util.concurrent.Executor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CredentialManager.class, minSdk = 34)
public class NoAccountCredentialService {
  @Implementation
  protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancel, Executor executor,
      OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
    executor.execute(() -> callback.onError(new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No credentials available")));
  }
}
