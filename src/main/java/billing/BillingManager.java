/*
 * Wraps one Play Billing client for the activity that creates it. The constructor builds the
 * client with a purchase listener and starts connecting; when setup succeeds, the owned purchases
 * are queried and then the in-app purchase history. launchPurchase looks up the product's details
 * and opens the store's purchase flow, whose outcome arrives later through the purchase listener
 * set in the constructor. Consume and acknowledge results are forwarded or logged, and destroy
 * ends the connection. Every store answer reaches the caller only through BillingListener.
 */
package billing;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import util.AdLog;

/**
 * Play Billing for ProductActivity. Every answer of the store goes to the listener; nothing here
 * grants anything: purchases are applied by the API, which checks them.
 */
public class BillingManager {
    /**
     * The activity the purchase flow is launched from.
     */
    private final Activity activity;
    private final BillingListener listener;
    /**
     * Owned by this object and ended in destroy; all queries and flows go through it.
     */
    private final BillingClient client;

    public interface BillingListener {
        void onBillingSetupFinished();

        /** The store can't be reached (no Play Store, billing unavailable on the device). */
        void onBillingSetupFailed();

        void onBillingServiceDisconnected();

        void onPurchaseStarted();

        /**
         * Receives the ProductDetails list found by launchPurchase, just before the purchase flow
         * opens.
         */
        void onSkuDetailsLoaded(List details);

        /** Any failure of a purchase flow, with the billing response code (7: already owned). */
        void onPurchaseFailed(int code);

        void onPurchaseCancelled();

        /**
         * Purchases from a finished flow; called only when the store answered OK with a non-null
         * list.
         */
        void onPurchasesUpdated(List<Purchase> purchases);

        /** The owned purchases, in-app and subscriptions, after setup or queryPurchases. */
        void onPurchasesQueried(List<Purchase> purchases);

        /**
         * Called once for each in-app history record when the history query succeeds.
         */
        void onPurchaseHistoryRecord(PurchaseHistoryRecord record);

        /**
         * Called after the history query whether it succeeded or not, so it always closes the
         * sequence started by queryPurchases.
         */
        void onPurchaseHistoryFinished();

        /**
         * fromPurchase is passed through unchanged from consumePurchase, so the caller can tell
         * which consume this result belongs to.
         */
        void onConsumeFinished(String purchaseToken, int responseCode, boolean fromPurchase);
    }

    public BillingManager(Activity activity, BillingListener listener) {
        this.activity = activity;
        this.listener = listener;
        // The purchase listener receives the outcome of every flow started by launchPurchase.
        this.client = BillingClient.newBuilder(activity)
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
                        int code = result.getResponseCode();
                        // An OK answer with a null list is not a purchase: it falls to the last
                        // branch and is reported as a failure with code OK.
                        if (code == BillingClient.BillingResponseCode.OK && purchases != null) {
                            BillingManager.this.listener.onPurchasesUpdated(purchases);
                        } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
                            BillingManager.this.listener.onPurchaseCancelled();
                        } else {
                            BillingManager.this.listener.onPurchaseFailed(code);
                        }
                    }
                })
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();

        // Connecting is asynchronous; nothing can be queried or launched until
        // onBillingSetupFinished reports OK.
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                AdLog.log("billing setup: " + result.getResponseCode() + " " + result.getDebugMessage());
                // Any code other than OK is treated as a failed setup, and no purchases are
                // queried in that case.
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    BillingManager.this.listener.onBillingSetupFinished();
                    // Owned items are restored at once.
                    queryPurchases();
                } else {
                    BillingManager.this.listener.onBillingSetupFailed();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // The disconnect is only passed on; nothing here starts a new connection, so
                // client.isReady stays false until one is started.
                BillingManager.this.listener.onBillingServiceDisconnected();
            }
        });
    }

    /**
     * type is "inapp" or "subs"; accountId goes to the store as the obfuscated account id.
     */
    public void launchPurchase(String productId, final String type, final String accountId) {
        // The start is announced before the readiness check, so a client that isn't connected
        // yields onPurchaseStarted followed by onPurchaseFailed with SERVICE_DISCONNECTED.
        listener.onPurchaseStarted();
        if (!client.isReady()) {
            listener.onPurchaseFailed(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED);
            return;
        }

        // Asks for exactly one product of the given type.
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(type)
                        .build()))
                .build();
        client.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult result, List<ProductDetails> details) {
                // An OK answer with no details, such as for an unknown productId, is reported as
                // ITEM_UNAVAILABLE; any other code is reported as it came.
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || details.isEmpty()) {
                    listener.onPurchaseFailed(result.getResponseCode() != BillingClient.BillingResponseCode.OK
                            ? result.getResponseCode() : BillingClient.BillingResponseCode.ITEM_UNAVAILABLE);
                    return;
                }
                listener.onSkuDetailsLoaded(details);

                // Only the first product found is bought.
                ProductDetails product = details.get(0);
                BillingFlowParams.ProductDetailsParams.Builder item = BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(product);
                // Subscriptions need an offer token, and the first offer is used; in-app products
                // have no offers, so no token is set for them.
                if (product.getSubscriptionOfferDetails() != null && !product.getSubscriptionOfferDetails().isEmpty()) {
                    item.setOfferToken(product.getSubscriptionOfferDetails().get(0).getOfferToken());
                }
                BillingFlowParams.Builder flow = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(Collections.singletonList(item.build()));
                if (accountId != null) {
                    flow.setObfuscatedAccountId(accountId);
                }

                // This result only says whether the store screen opened; the purchase itself is
                // reported through the purchase listener.
                BillingResult launch = client.launchBillingFlow(activity, flow.build());
                if (launch.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    listener.onPurchaseFailed(launch.getResponseCode());
                }
            }
        });
    }

    /**
     * Owned in-app items and subscriptions go to onPurchasesQueried together, then the in-app
     * purchase history, record by record.
     */
    public void queryPurchases() {
        // Shared by both nested callbacks, so it holds in-app and subscription purchases by the
        // time it is delivered.
        final List<Purchase> owned = new ArrayList<>();
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP).build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult result, List<Purchase> inapp) {
                // A failed in-app query adds nothing but still goes on to subscriptions, so the
                // listener always receives a list, which may be empty.
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    owned.addAll(inapp);
                }
                // The subscription query starts only after the in-app answer arrives, which keeps
                // the two additions to the shared list in sequence.
                client.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS).build(), new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> subs) {
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            owned.addAll(subs);
                        }
                        listener.onPurchasesQueried(owned);
                        // History is fetched only after the owned purchases have been delivered.
                        queryHistory();
                    }
                });
            }
        });
    }

    private void queryHistory() {
        client.queryPurchaseHistoryAsync(QueryPurchaseHistoryParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP).build(), new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(BillingResult result, List<PurchaseHistoryRecord> records) {
                // A null list or a failed code delivers no records.
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && records != null) {
                    for (PurchaseHistoryRecord record : records) {
                        listener.onPurchaseHistoryRecord(record);
                    }
                }
                listener.onPurchaseHistoryFinished();
            }
        });
    }

    public void consumePurchase(String purchaseToken, final boolean fromPurchase) {
        // The token given to the callback is the one the store returns for this consume.
        client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build(),
                new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult result, String token) {
                        listener.onConsumeFinished(token, result.getResponseCode(), fromPurchase);
                    }
                });
    }

    public void acknowledgePurchase(String purchaseToken) {
        // The acknowledgement result is only logged; the listener is not told.
        client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build(),
                new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult result) {
                        AdLog.log("acknowledge: " + result.getResponseCode());
                    }
                });
    }

    public void destroy() {
        // The client can't be used after this, so it belongs in the owning activity's teardown.
        client.endConnection();
    }
}
