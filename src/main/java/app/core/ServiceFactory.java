/*
 * A Function0 that builds or fetches one shared service or value, selected by the kind fixed at
 * construction. The kinds cover analytics, an HTTP client, joined or decoded configuration
 * strings, a comma-separated list, bundled credentials, a TLS socket factory for older devices,
 * LiveData holders, an IO coroutine scope and MMKV storage. Each invoke call runs its branch
 * afresh, so kinds that construct objects return a new instance every time. The result is typed
 * Object, so callers must cast it to the type that matches their kind.
 */
package app.core;

import android.os.Build;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import com.adguard.trusttunnel.Logger;
import com.dalrinia.vpn.config.BundledConfigs;
import com.dalrinia.vpn.handler.CardUpgradeLauncher;
import com.dalrinia.vpn.handler.ConnectSeries;
import com.dalrinia.vpn.handler.ConnectionDiagnostics;
import com.dalrinia.vpn.handler.MmkvManager;
import com.dalrinia.vpn.lifecycle.LifecycleFallback;
import com.dalrinia.vpn.subscription.GeoLocationService;
import com.google.firebase.Firebase;
import com.google.firebase.analytics.AnalyticsKt;
import com.tencent.mmkv.MMKV;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public final class ServiceFactory implements Function0 {
    /**
     * Selects the switch branch in invoke. Kinds without a case, such as 17 and 26, fall through
     * to the default profile storage.
     */
    public final int kind;

    public ServiceFactory(int i) {
        this.kind = i;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                return AnalyticsKt.getAnalytics(Firebase.INSTANCE);
            case 1:
                // Caps connecting and reading at 8 seconds each, and the whole call at 15 seconds,
                // so a slow request ends at 15 seconds even if each phase stays within its own
                // limit.
                return new OkHttpClient.Builder().connectTimeout(8, TimeUnit.SECONDS).readTimeout(8, TimeUnit.SECONDS).callTimeout(15, TimeUnit.SECONDS).build();
            case 2:
                // Joins the table's entries with no separator, prefix or postfix, mapping each
                // entry through the LambdaDispatcher transform. A limit of -1 means no truncation,
                // so the "..." marker is never appended.
                return ArraysKt.joinToString(StringTable.valueTableA, "", "", "", -1, "...", new LambdaDispatcher(6));
            case 3:
                // The same join as kind 2, over a different table with a different transform.
                return ArraysKt.joinToString(StringTable.valueTableB, "", "", "", -1, "...", new LambdaDispatcher(7));
            case 4:
                // The same join again, over a third table and transform.
                return ArraysKt.joinToString(StringTable.valueTableC, "", "", "", -1, "...", new LambdaDispatcher(5));
            case 5:
                return StringTable.decode("");
            case 6:
                // A blank source skips the parsing and returns the shared empty list.
                boolean blank = StringsKt.isBlank("");
                Iterable emptyList = CollectionsKt.emptyList();
                if (!blank) {
                    // Splits the decoded text on commas, trims each piece and then drops empty
                    // pieces. For example, " a, ,b " yields [a, b].
                    Iterable parts = (Iterable) StringsKt.split(StringTable.decode(""), new char[]{','}, false, 0);
                    // Presizes the list to the number of split parts, or 10 if that size is
                    // unknown.
                    emptyList = new ArrayList(CollectionsKt.collectionSizeOrDefault(parts, 10));
                    Iterator it = parts.iterator();
                    while (it.hasNext()) {
                        ((ArrayList) emptyList).add(StringsKt.trim((CharSequence) it.next()).toString());
                    }
                    Collection arrayList = new ArrayList();
                    for (Object obj : emptyList) {
                        if (((String) obj).length() > 0) {
                            ((ArrayList) arrayList).add(obj);
                        }
                    }
                    return arrayList;
                }
                return emptyList;
            case 7:
                return StringTable.decode("");
            case 8:
                return BundledConfigs.decodeUsername();
            case 9:
                return BundledConfigs.decodePassword();
            case 10:
                return CardUpgradeLauncher.unitValueDefault();
            case 11:
                return CardUpgradeLauncher.unitValue();
            case 12:
                return CardUpgradeLauncher.unitValueFallback();
            case 13:
                return ConnectSeries.alwaysTrue();
            case 14:
                return ConnectionDiagnostics.sharedSpareHostClient();
            case 15:
                return GeoLocationService.getIpInfoUrl();
            case 16:
                SSLSocketFactory sSLSocketFactory = null;
                // Only devices below API 25 get a custom factory; on newer devices this kind
                // returns null.
                if (Build.VERSION.SDK_INT < 25) {
                    try {
                        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                        byte[] bytes = "".getBytes(Charsets.UTF_8);
                        Certificate certificateGenerateCertificate = certificateFactory.generateCertificate(new ByteArrayInputStream(bytes));
                        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                        // Loading with null parameters creates an empty in-memory keystore to fill
                        // below.
                        keyStore.load(null, null);
                        keyStore.setCertificateEntry("letsencrypt", certificateGenerateCertificate);
                        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                        // Initialising with a null keystore uses the platform default trust store.
                        // Its accepted issuers are copied in below, so the bundled certificate is
                        // added to the system roots rather than replacing them.
                        trustManagerFactory.init((KeyStore) null);
                        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
                        for (TrustManager trustManager : trustManagers) {
                            if (trustManager instanceof X509TrustManager) {
                                X509Certificate[] acceptedIssuers = ((X509TrustManager) trustManager).getAcceptedIssuers();
                                int length = acceptedIssuers.length;
                                for (int i = 0; i < length; i++) {
                                    X509Certificate x509Certificate = acceptedIssuers[i];
                                    // Entries are named system0, system1 and so on by their index
                                    // in the issuer array.
                                    keyStore.setCertificateEntry("system" + i, x509Certificate);
                                }
                            }
                        }
                        TrustManagerFactory trustManagerFactory2 = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                        trustManagerFactory2.init(keyStore);
                        SSLContext sSLContext = SSLContext.getInstance("TLS");
                        // Null key managers and a null random source select the defaults; only the
                        // trust managers built from the combined keystore are supplied.
                        sSLContext.init(null, trustManagerFactory2.getTrustManagers(), null);
                        sSLSocketFactory = sSLContext.getSocketFactory();
                    } catch (Exception e) {
                        Log.e("com.dalrinia.vpn.site", "Failed to create legacy SSL socket factory", e);
                    }
                }
                return sSLSocketFactory;
            case 18:
                return LifecycleFallback.INSTANCE.getResponse();
            case 19:
                return Logger.a();
            // Kinds 20 through 24 each return a new, empty MutableLiveData on every call.
            case 20: {
                return new MutableLiveData();
            }
            case 21: {
                return new MutableLiveData();
            }
            case 22: {
                return new MutableLiveData();
            }
            case 23: {
                return new MutableLiveData();
            }
            case 24: {
                return new MutableLiveData();
            }
            case 25: {
                // Each call creates a separate scope on the IO dispatcher.
                return CoroutineScopeKt.CoroutineScope(Dispatchers.getIO());
            }
            case 27:
                return MmkvManager.openMainStorage();
            case 28:
                // Opens the MMKV instance with id "MAIN" and mode 2 directly, rather than through
                // MmkvManager as kind 27 does.
                return MMKV.mmkvWithID("MAIN", 2, "");
            default:
                return MmkvManager.openProfileFullStorage();
        }
    }
}
