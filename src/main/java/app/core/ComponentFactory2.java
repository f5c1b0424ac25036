/*
 * Builds one of several unrelated objects on demand, chosen by the index fixed at construction, so
 * a single Function0 class serves as many lazy factories and default lambdas. invoke() switches on
 * the index and returns a paywall fragment, an HTTP client, a network request, a trust manager, a
 * coroutine scope, or Unit for the no-op cases. Any exception, checked or not, leaves invoke()
 * unchanged through rethrow, since the Function0 signature cannot declare checked ones.
 */
package app.core;

import kotlin.text.Charsets;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import android.net.NetworkRequest;

import androidx.fragment.app.DialogFragment;

import com.dalrinia.vpn.handler.TelemetryQueue;
import com.dalrinia.vpn.ui.home.PaywallBottomSheet;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.NoSuchElementException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.ExecutorsKt;
import okhttp3.OkHttpClient;

public final class ComponentFactory2 implements Function0
{
    /**
     * Selects the branch in invoke(); indices with no case, such as 4 or 8, fall to the default
     * and yield Unit.
     */
    public final int index;
    
    public ComponentFactory2(final int index) {
        this.index = index;
    }
    
    @Override
    public final Object invoke() {
        try {
            switch (this.index) {
                default: {
                    // Default-argument lambda { } (WebCabinetLauncher.open onDone).
                    return Unit.INSTANCE;
                }
                case 9: {
                    // Each call creates a new fixed pool with one thread per processor reported at
                    // that moment, e.g. 8 threads on an 8-core device, and wraps it as the scope's
                    // dispatcher.
                    return CoroutineScopeKt.CoroutineScope(ExecutorsKt.from(Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors())));
                }
                case 7: {
                    return Unit.INSTANCE;
                }
                case 6: {
                    // The request requires both capability codes 12 and 13, so only networks
                    // offering both match.
                    return new NetworkRequest.Builder().addCapability(12).addCapability(13).build();
                }
                case 5: {
                    final KeyStore instance = KeyStore.getInstance(KeyStore.getDefaultType());
                    // Loading with a null stream and password creates an empty key store, which
                    // the following steps fill.
                    instance.load(null, null);
                    final CertificateFactory instance2 = CertificateFactory.getInstance("X.509");
                    final String s = "-----BEGIN CERTIFICATE-----\nMIIFazCCA1OgAwIBAgIRAIIQz7DSQONZRGPgu2OCiwAwDQYJKoZIhvcNAQELBQAw\nTzELMAkGA1UEBhMCVVMxKTAnBgNVBAoTIEludGVybmV0IFNlY3VyaXR5IFJlc2Vh\ncmNoIEdyb3VwMRUwEwYDVQQDEwxJU1JHIFJvb3QgWDEwHhcNMTUwNjA0MTEwNDM4\nWhcNMzUwNjA0MTEwNDM4WjBPMQswCQYDVQQGEwJVUzEpMCcGA1UEChMgSW50ZXJu\nZXQgU2VjdXJpdHkgUmVzZWFyY2ggR3JvdXAxFTATBgNVBAMTDElTUkcgUm9vdCBY\nMTCCAiIwDQYJKoZIhvcNAQEBBQADggIPADCCAgoCggIBAK3oJHP0FDfzm54rVygc\nh77ct984kIxuPOZXoHj3dcKi/vVqbvYATyjb3miGbESTtrFj/RQSa78f0uoxmyF+\n0TM8ukj13Xnfs7j/EvEhmkvBioZxaUpmZmyPfjxwv60pIgbz5MDmgK7iS4+3mX6U\nA5/TR5d8mUgjU+g4rk8Kb4Mu0UlXjIB0ttov0DiNewNwIRt18jA8+o+u3dpjq+sW\nT8KOEUt+zwvo/7V3LvSye0rgTBIlDHCNAymg4VMk7BPZ7hm/ELNKjD+Jo2FR3qyH\nB5T0Y3HsLuJvW5iB4YlcNHlsdu87kGJ55tukmi8mxdAQ4Q7e2RCOFvu396j3x+UC\nB5iPNgiV5+I3lg02dZ77DnKxHZu8A/lJBdiB3QW0KtZB6awBdpUKD9jf1b0SHzUv\nKBds0pjBqAlkd25HN7rOrFleaJ1/ctaJxQZBKT5ZPt0m9STJEadao0xAH0ahmbWn\nOlFuhjuefXKnEgV4We0+UXgVCwOPjdAvBbI+e0ocS3MFEvzG6uBQE3xDk3SzynTn\njh8BCNAw1FtxNrQHusEwMFxIt4I7mKZ9YIqioymCzLq9gwQbooMDQaHWBfEbwrbw\nqHyGO0aoSCqI3Haadr8faqU9GY/rOPNk3sgrDQoo//fb4hVC1CLQJ13hef4Y53CI\nrU7m2Ys6xt0nUW7/vGT1M0NPAgMBAAGjQjBAMA4GA1UdDwEB/wQEAwIBBjAPBgNV\nHRMBAf8EBTADAQH/MB0GA1UdDgQWBBR5tFnme7bl5AFzgAiIyBpY9umbbjANBgkq\nhkiG9w0BAQsFAAOCAgEAVR9YqbyyqFDQDLHYGmkgJykIrGF1XIpu+ILlaS/V9lZL\nubhzEFnTIZd+50xx+7LSYK05qAvqFyFWhfFQDlnrzuBZ6brJFe+GnY+EgPbk6ZGQ\n3BebYhtF8GaV0nxvwuo77x/Py9auJ/GpsMiu/X1+mvoiBOv/2X/qkSsisRcOj/KK\nNFtY2PwByVS5uCbMiogziUwthDyC3+6WVwW6LLv3xLfHTjuCvjHIInNzktHCgKQ5\nORAzI4JMPJ+GslWYHb4phowim57iaztXOoJwTdwJx4nLCgdNbOhdjsnvzqvHu7Ur\nTkXWStAmzOVyyghqpZXjFaH3pO3JLF+l+/+sKAIuvtd7u+Nxe5AW0wdeRlN8NwdC\njNPElpzVmbUq4JUagEiuTDkHzsxHpFKVK7q4+63SM1N95R1NbdWhscdCb+ZAJzVc\noyi3B43njTOQ5yOf+1CceWxG1bQVs5ZufpsMljq4Ui0/1lvh+wjChP4kqKOJ2qxq\n4RgqsahDYVvTH9w7jXbyLeiNdd8XM2w9U/t7y0Ff/9yi0GE44Za4rF2LN9d11TPA\nmRGunUHBcnWEvgJBQl9nJEiU0Zsnvgc/ubhPgXRR4Xq37Z0j4r7g1SgEEzwxA57d\nemyPxgcYxn/eR44/KJ4EBs+lVDR3veyJm+kXQ99b21/+jh5Xos1AnX5iItreGCc=\n-----END CERTIFICATE-----";
                    final byte[] bytes = s.getBytes(Charsets.UTF_8);
                    Intrinsics.checkNotNullExpressionValue((Object)bytes, "getBytes(...)");
                    // The embedded PEM text is parsed into an X.509 certificate and stored first,
                    // before the platform roots are added.
                    instance.setCertificateEntry("isrg_root_x1", instance2.generateCertificate(new ByteArrayInputStream(bytes)));
                    final TrustManagerFactory instance3 = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    // Initialising with a null key store makes the factory use the platform's
                    // default trust store, whose accepted issuers are copied next.
                    instance3.init((KeyStore)null);
                    for (final TrustManager trustManager : instance3.getTrustManagers()) {
                        if (trustManager instanceof X509TrustManager) {
                            final X509Certificate[] acceptedIssuers = ((X509TrustManager)trustManager).getAcceptedIssuers();
                            for (int i = 0; i < acceptedIssuers.length; i++) {
                                // Aliases are numbered by position, so three platform roots become
                                // system0, system1 and system2 beside the embedded entry.
                                instance.setCertificateEntry("system" + i, acceptedIssuers[i]);
                            }
                        }
                    }
                    final TrustManagerFactory instance4 = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    instance4.init(instance);
                    for (final TrustManager trustManager2 : instance4.getTrustManagers()) {
                        if (trustManager2 instanceof X509TrustManager) {
                            // The returned manager trusts chains ending at either the embedded
                            // certificate or any copied platform root; the first X509 manager
                            // found is the one returned.
                            return (X509TrustManager)trustManager2;
                        }
                    }
                    throw new NoSuchElementException("Array contains no element matching the predicate.");
                }
                case 3: {
                    // Default-argument lambda { } (TelegramUpgradeLauncher onDone).
                    return Unit.INSTANCE;
                }
                case 2: {
                    // Default-argument lambda { } (TelegramUpgradeLauncher onStart).
                    return Unit.INSTANCE;
                }
                case 1: {
                    // DNS resolution goes through FaviconFetcher.dns, and connect, read and
                    // whole-call time are each capped at five seconds. Redirects are not followed,
                    // so callers receive 3xx responses as they are.
                    return new OkHttpClient.Builder().dns(FaviconFetcher.dns).connectTimeout(5L, TimeUnit.SECONDS).readTimeout(5L, TimeUnit.SECONDS).callTimeout(5L, TimeUnit.SECONDS).followRedirects(false).followSslRedirects(false).build();
                }
                case 0: {
                    final DialogFragment fragment = new PaywallBottomSheet();
                    // With showsDialog false, the fragment's view is placed in its container like
                    // an ordinary fragment instead of a separate dialog window.
                    fragment.setShowsDialog(false);
                    return fragment;
                }
            }
        }
        catch (final Throwable thrown) {
            // The original Throwable is thrown again as is; the RuntimeException return type is
            // never produced and only lets this line be written as a throw.
            throw rethrow(thrown);
        }
    }
    
    // rethrows checked exceptions without wrapping them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T)thrown;
    }
}
