/*
 * Wraps a Google Play Billing client for two subscription products: it exposes the connection
 * status and the loaded product details as state flows, and it reports results through two
 * callbacks. initialize builds the client with this object as the purchase listener and then
 * connects. A successful setup sets the connection flag and loads product details, while a
 * disconnect clears the flag and reconnects. A purchase launch looks up a loaded product, takes
 * its first offer and attaches the stored account id; the outcome arrives later in
 * onPurchasesUpdated, which sends purchased items to onPurchaseComplete and maps error codes to
 * localized messages for onError. destroy ends the connection and clears the client, so the
 * client-based calls stop doing anything.
 */
package com.dalrinia.vpn.subscription;

import app.core.AccountIdStore;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.dalrinia.vpn.site.R;

import java.util.ArrayList;
import java.util.List;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;
import kotlinx.coroutines.CancellableContinuationImpl;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

/**
 * Google Play Billing integration for the premium subscriptions.
 * Purchases are bound to the user's account id (obfuscatedAccountId).
 */
public final class BillingManager implements PurchasesUpdatedListener {

    private static final String TAG = "BillingManager";

    /** Subscription product IDs. */
    public static final String PRODUCT_MONTHLY = "vpn_premium_monthly";
    public static final String PRODUCT_YEARLY = "vpn_premium_yearly";

    public static final Companion Companion = new Companion();

    private final Context context;
    private final Function1<Purchase, Unit> onPurchaseComplete;
    private final Function1<String, Unit> onError;

    /**
     * Starts false and is written only by the setup and disconnect callbacks in startConnection.
     */
    private final MutableStateFlow<Boolean> _connectionState = StateFlowKt.MutableStateFlow(Boolean.FALSE);
    private final StateFlow<Boolean> connectionState = _connectionState;

    /**
     * Starts empty, so product lookups by id report the item as unavailable until queryProducts
     * succeeds.
     */
    private final MutableStateFlow<List<ProductDetails>> _products =
            StateFlowKt.MutableStateFlow(CollectionsKt.<ProductDetails>emptyList());
    private final StateFlow<List<ProductDetails>> products = _products;

    /**
     * Null before initialize and after destroy; every method that uses it checks for null first
     * and skips its work when it is null.
     */
    private BillingClient billingClient;

    /**
     * onError always receives a localized string resource. onPurchaseComplete receives each
     * purchase in the PURCHASED state, whether it comes from a new purchase or from a query of
     * existing purchases.
     */
    public BillingManager(Context context, Function1<Purchase, Unit> onPurchaseComplete, Function1<String, Unit> onError) {
        this.context = context;
        this.onPurchaseComplete = onPurchaseComplete;
        this.onError = onError;
    }

    public StateFlow<Boolean> getConnectionState() {
        return connectionState;
    }

    public StateFlow<List<ProductDetails>> getProducts() {
        return products;
    }

    /**
     * Must be called before any other method; until then the client is null and the purchase,
     * query and acknowledge calls do nothing.
     */
    public void initialize() {
        billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts()
                        .build())
                .build();

        startConnection();
    }

    private void startConnection() {
        // Stops the reconnect loop in onBillingServiceDisconnected once destroy has cleared the
        // client.
        if (billingClient == null) return;

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    _connectionState.setValue(Boolean.TRUE);
                    // Products are loaded only after a successful setup. A failed setup leaves the
                    // list empty and does not retry, because only a disconnect triggers a
                    // reconnect.
                    queryProducts();
                } else {
                    Log.e(TAG, "Billing setup failed: " + billingResult.getDebugMessage());
                    _connectionState.setValue(Boolean.FALSE);
                    onError.invoke(context.getString(R.string.billing_error_general));
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.w(TAG, "Billing service disconnected");
                _connectionState.setValue(Boolean.FALSE);
                // Reconnect right away.
                startConnection();
            }
        });
    }

    private void queryProducts() {
        List<QueryProductDetailsParams.Product> productList = CollectionsKt.listOf(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(PRODUCT_MONTHLY)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(PRODUCT_YEARLY)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
        );

        QueryProductDetailsParams queryParams = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        // The field is read once, so the null check and the call use the same reference.
        BillingClient client = billingClient;
        if (client != null) {
            client.queryProductDetailsAsync(
                    queryParams,
                    (BillingResult billingResult, List<ProductDetails> productDetailsList) -> {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // Replaces the whole list; a failed query keeps the previous list,
                            // which is empty on the first run.
                            _products.setValue(productDetailsList);
                        } else {
                            Log.e(TAG, "Failed to query products: " + billingResult.getDebugMessage());
                        }
                    }
            );
        }
    }

    /**
     * Launch the purchase flow for a given ProductDetails.
     *
     * @param activity The activity to launch the flow from
     * @param productDetails The ProductDetails to purchase
     * @return true if the purchase flow was launched successfully
     */
    public boolean launchPurchaseFlow(Activity activity, ProductDetails productDetails) {
        List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
        if (offers == null) {
            onError.invoke(context.getString(R.string.billing_error_item_unavailable));
            return false;
        }

        // Only the first offer returned by Play is used. An empty offer list gives null here and
        // ends in the item-unavailable error below.
        ProductDetails.SubscriptionOfferDetails offer = CollectionsKt.firstOrNull(offers);
        String offerToken = offer != null ? offer.getOfferToken() : null;

        if (offerToken == null) {
            onError.invoke(context.getString(R.string.billing_error_item_unavailable));
            return false;
        }

        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                CollectionsKt.listOf(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .setOfferToken(offerToken)
                                .build()
                );

        // A missing or blank account id is never sent as the obfuscated account id.
        String accountId;
        Object userIdResult;
        // Any Throwable from the account id lookup becomes a failure value, which the next line
        // turns into null. The method then reports the general error instead of letting the
        // exception escape.
        try {
            userIdResult = AccountIdStore.getAccountId(context);
        } catch (Throwable t) {
            userIdResult = ResultKt.createFailure(t);
        }
        if (userIdResult instanceof Result.Failure) userIdResult = null;
        accountId = (String) userIdResult;
        if (accountId == null || StringsKt.isBlank(accountId)) {
            onError.invoke(context.getString(R.string.billing_error_general));
            return false;
        }

        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .setObfuscatedAccountId(accountId)
                .build();

        BillingClient client = billingClient;
        // OK only means Play started the flow; the purchase outcome arrives later in
        // onPurchasesUpdated. With no client this returns false without calling onError, unlike
        // the other false paths.
        BillingResult result = client != null ? client.launchBillingFlow(activity, flowParams) : null;
        return result != null && result.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Launch the purchase flow for a given product ID (using first matching product).
     *
     * @param activity The activity to launch the flow from
     * @param productId The product ID to purchase (PRODUCT_MONTHLY or PRODUCT_YEARLY)
     * @return true if the purchase flow was launched successfully
     */
    public boolean launchPurchaseFlow(Activity activity, String productId) {
        // Matches the exact id against the currently loaded list, so a call made before products
        // load, or with an id that was never queried, reports the item as unavailable.
        List<ProductDetails> productList = _products.getValue();
        ProductDetails foundProduct = null;
        for (ProductDetails pd : productList) {
            if (pd.getProductId().equals(productId)) {
                foundProduct = pd;
                break;
            }
        }

        if (foundProduct == null) {
            onError.invoke(context.getString(R.string.billing_error_item_unavailable));
            return false;
        }

        return launchPurchaseFlow(activity, foundProduct);
    }

    /**
     * Called by Google Play with the result of a purchase flow.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult,
                                   List<Purchase> purchases) {
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                if (purchases != null) {
                    for (Purchase purchase : purchases) {
                        // Only completed purchases are forwarded; pending ones are skipped.
                        // Nothing is acknowledged here, because acknowledgePurchase is the
                        // separate entry point for that.
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            onPurchaseComplete.invoke(purchase);
                        }
                    }
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                // Not an error — do nothing.
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                // Already owned: re-query existing purchases.
                queryPurchases();
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Log.e(TAG, "Developer error in billing: " + billingResult.getDebugMessage());
                onError.invoke(context.getString(R.string.billing_error_developer));
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                Log.e(TAG, "Item unavailable: " + billingResult.getDebugMessage());
                onError.invoke(context.getString(R.string.billing_error_item_unavailable));
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                Log.e(TAG, "Billing unavailable: " + billingResult.getDebugMessage());
                onError.invoke(context.getString(R.string.billing_error_unavailable));
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                Log.e(TAG, "Billing service unavailable: " + billingResult.getDebugMessage());
                onError.invoke(context.getString(R.string.billing_error_service_unavailable));
                break;
            case BillingClient.BillingResponseCode.ERROR:
                Log.e(TAG, "Billing error: " + billingResult.getDebugMessage());
                onError.invoke(context.getString(R.string.billing_error_general));
                break;
            // Covers every other response code and logs the numeric code, because there is no
            // specific message for it.
            default:
                Log.e(TAG, "Purchase failed: " + billingResult.getResponseCode()
                        + " - " + billingResult.getDebugMessage());
                onError.invoke(context.getString(R.string.billing_error_purchase_failed));
        }
    }

    /**
     * Query existing subscriptions and report the purchased ones.
     */
    public void queryPurchases() {
        // Only subscription purchases are queried, which matches the two products this class
        // sells.
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();

        BillingClient client = billingClient;
        if (client != null) {
            client.queryPurchasesAsync(params,
                    (br, list) -> {
                        // A non-OK result is dropped without a log or an onError call.
                        if (br.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            for (Purchase purchase : list) {
                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                    onPurchaseComplete.invoke(purchase);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Suspending query of existing subscriptions: resumes with the purchased ones,
     * or with an empty list on failure or when there is no billing client.
     */
    public Object queryPurchasesSuspend(Continuation continuation) {
        // Uses the Kotlin suspend calling convention: it returns either the list directly or the
        // suspended marker, and in the second case it resumes the caller later through the
        // continuation.
        Continuation suspender = continuation;
        BillingClient localClient = billingClient;
        if (localClient == null) {
            // With no client it returns an empty list at once without suspending.
            return CollectionsKt.emptyList();
        }

        CancellableContinuationImpl cancellableContinuation =
                new CancellableContinuationImpl(IntrinsicsKt.intercepted(suspender), 1);
        cancellableContinuation.initCancellability();

        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();

        localClient.queryPurchasesAsync(params, (br, purchaseList) -> {
            if (br.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                List<Purchase> purchased = new ArrayList<>();
                for (Purchase purchase : purchaseList) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        purchased.add(purchase);
                    }
                }
                // A plain object passed to resumeWith counts as a successful result, so the caller
                // receives this list.
                cancellableContinuation.resumeWith(purchased);
            } else {
                Log.e(TAG, "Failed to query purchases: " + br.getDebugMessage());
                // A failed query looks the same to the caller as having no subscriptions.
                cancellableContinuation.resumeWith(CollectionsKt.emptyList());
            }
        });

        // Returns the suspended marker if the callback has not fired yet, or the list if the
        // callback already resumed the continuation.
        Object result = cancellableContinuation.getResult();
        return result;
    }


    /**
     * Acknowledge a purchase that has not been acknowledged yet.
     */
    public void acknowledgePurchase(Purchase purchase) {
        // Purchases that are already acknowledged are skipped, so repeated calls for the same
        // purchase do nothing.
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();

            BillingClient client = billingClient;
            if (client != null) {
                // The outcome is only logged on failure; the caller gets no callback either way.
                client.acknowledgePurchase(acknowledgePurchaseParams, this::handleAcknowledge);
            }
        }
    }

    private void handleAcknowledge(BillingResult billingResult) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.e(TAG, "Failed to acknowledge: " + billingResult.getDebugMessage());
        }
    }

    /**
     * Returns the formatted price of the first pricing phase of the product's first offer. It
     * returns null when products are not loaded, the id is unknown, or any level of that chain is
     * missing or empty.
     */
    public String getFormattedPrice(String productId) {
        List<ProductDetails> list = _products.getValue();
        ProductDetails found = null;
        for (ProductDetails pd : list) {
            if (pd.getProductId().equals(productId)) {
                found = pd;
                break;
            }
        }
        if (found == null) return null;
        List<ProductDetails.SubscriptionOfferDetails> offers =
                found.getSubscriptionOfferDetails();
        ProductDetails.SubscriptionOfferDetails offer =
                offers != null ? CollectionsKt.firstOrNull(offers) : null;
        ProductDetails.PricingPhases phases =
                offer != null ? offer.getPricingPhases() : null;
        List<ProductDetails.PricingPhase> phase =
                phases != null ? phases.getPricingPhaseList() : null;
        ProductDetails.PricingPhase first = phase != null ? CollectionsKt.firstOrNull(phase) : null;
        return first != null ? first.getFormattedPrice() : null;
    }

    /**
     * Ends the connection and nulls the client. After this, startConnection's guard stops
     * reconnects, and the launch, query and acknowledge calls return early or return false.
     */
    public void destroy() {
        if (billingClient != null) {
            billingClient.endConnection();
        }
        billingClient = null;
    }

    /**
     * Holds nothing; the product id constants live on the outer class.
     */
    public static final class Companion {
        private Companion() {}
    }
}
