/*
 * Shows a list of products and carries each purchase from the billing library to the backend.
 * Picking a product calls BillingManager.launchPurchase, and the anonymous billing listener
 * receives the results, either right away through onPurchasesUpdated or later through
 * queryPurchases and the purchase history. Each result is routed by its first product id and its
 * state: ids starting with "subs_" go to the subscription endpoint, purchased items go to the
 * payment endpoint, and pending ones are consumed with fromPurchase set. On a successful reply the
 * purchase is consumed and the returned UserInfo is saved in AppPrefs. One ProgressDialog field is
 * shared by every step, and UI work started from billing callbacks is posted through the
 * activity's Handler.
 */
package com.zenvibex.vpn.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;

import java.util.List;

import adapters.ProductAdapter;
import api.ApiCallback;
import api.ApiClient;
import api.ApiRequest;
import api.ApiResponse;
import base.BaseActivity;
import billing.BillingManager;
import app.config.AppPrefs;
import app.config.Product;
import app.config.UserInfo;

import us.brarolio.speedvpn.R;

public class ProductActivity extends BaseActivity {
    private AppPrefs settings;
    /**
     * Null means no dialog is showing; dismissProgress resets it to null, so calling dismiss again
     * does nothing.
     */
    private ProgressDialog progressDialog = null;
    private ListView productList;
    /**
     * Created when the activity is constructed, so its Runnables run on that thread's looper;
     * billing callbacks post through it before they touch dialogs or start requests.
     */
    private Handler handler = new Handler();
    private BillingManager billing;

    /**
     * ProductAdapter reports a chosen product through this; onCreate wires it straight to
     * purchaseProduct.
     */
    public interface ProductSelectListener {
        void onProductSelected(Product product);
    }

    /**
     * Shown when the backend rejects a purchase or cannot be reached. Retry applies the purchase
     * again only if it is still PURCHASED, and it always goes through applyPurchase, which is the
     * payment endpoint. finishOnSuccess is carried along, so a retry keeps the original choice of
     * closing or staying open.
     */
    private void showPurchaseErrorDialog(String message, final Purchase purchase, final boolean finishOnSuccess) {
        AlertDialog.Builder builder = new AlertDialog.Builder(asActivity());
        builder.setTitle(R.string.payment_apply_error).setMessage(message);
        // Not cancelable, so the dialog closes only through Retry or Cancel.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    applyPurchase(purchase, finishOnSuccess);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Shared by applyPurchase and applySubscription. finishOnSuccess is true for purchases that
     * arrive through onPurchasesUpdated and false for those found by queryPurchases, so only a
     * fresh purchase closes the screen.
     */
    private class ApplyPurchaseCallback implements ApiCallback {
        private Purchase purchase;
        private boolean finishOnSuccess;

        public ApplyPurchaseCallback(Purchase purchase, boolean finishOnSuccess) {
            this.purchase = purchase;
            this.finishOnSuccess = finishOnSuccess;
        }

        @Override
        public void onSuccess(ApiResponse rsp) {
            dismissProgress();
            if (!rsp.isSuccess()) {
                showPurchaseErrorDialog(rsp.getMessage(), purchase, finishOnSuccess);
            } else {
                // fromPurchase is false here, so onConsumeFinished neither acknowledges this token
                // nor shows the pending message.
                billing.consumePurchase(purchase.getPurchaseToken(), false);
                settings.saveUserInfo((UserInfo) rsp.getData());
                Toast.makeText(ProductActivity.this, R.string.payment_success, Toast.LENGTH_LONG).show();
                setResult(RESULT_OK);
                if (finishOnSuccess) {
                    finish();
                }
            }
        }

        @Override
        public void onError() {
            dismissProgress();
            showPurchaseErrorDialog(getResources().getString(R.string.network_error_retry), purchase, finishOnSuccess);
        }
    }

    /**
     * The history-replay counterpart of ApplyPurchaseCallback. A failure only shows a toast, with
     * no retry dialog, and success never finishes the activity.
     */
    private class ApplyHistoryCallback implements ApiCallback {
        private PurchaseHistoryRecord record;

        public ApplyHistoryCallback(PurchaseHistoryRecord record) {
            this.record = record;
        }

        @Override
        public void onSuccess(ApiResponse rsp) {
            dismissProgress();
            if (!rsp.isSuccess()) {
                showMessage(R.string.purchase_error);
            } else {
                billing.consumePurchase(record.getPurchaseToken(), false);
                settings.saveUserInfo((UserInfo) rsp.getData());
                Toast.makeText(ProductActivity.this, R.string.payment_success, Toast.LENGTH_LONG).show();
                setResult(RESULT_OK);
            }
        }

        @Override
        public void onError() {
            dismissProgress();
            showMessage(R.string.network_error_retry);
        }
    }

    private Activity asActivity() {
        return this;
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Dismissing first keeps at most one dialog tracked in progressDialog. No dialog is opened
     * while the activity is finishing. The last two arguments make it indeterminate and cancelable
     * by the user.
     */
    private void showProgress() {
        dismissProgress();

        if (!isFinishing()) {
            progressDialog = ProgressDialog.show(this,
                    getString(R.string.loading),
                    getString(R.string.loading_msg),
                    true, true);
        }
    }

    /**
     * Sends the stored account fields with the purchase token, first product id and order id to
     * the payment endpoint. The dialog shown after the request is handed off is dismissed by
     * ApplyPurchaseCallback on either outcome.
     */
    private void applyPurchase(Purchase purchase, boolean finishOnSuccess) {
        // apply to api
        UserInfo ui = settings.getUserInfo();

        ApiRequest rq = new ApiRequest();
        rq.setHosts(settings.getApiHosts());
        rq.setPath("/api/payment/applyGooglePayment.json");
        rq.put("username", ui.getUsername());
        rq.put("password", ui.getPassword());
        rq.put("signInUsername", ui.getSignInUsername());
        rq.put("signInPassword", ui.getSignInPassword());
        rq.put("token", purchase.getPurchaseToken());
        // Only the first product of the purchase is reported.
        rq.put("productId", (String) purchase.getProducts().get(0));
        rq.put("orderId", purchase.getOrderId());

        ApiClient.post(rq,
                new ApplyPurchaseCallback(purchase, finishOnSuccess));

        showProgress();
    }

    /**
     * Same request as applyPurchase, built from a history record. orderId is always the same fixed
     * string, and the reply goes to ApplyHistoryCallback.
     */
    private void applyHistoryPurchase(PurchaseHistoryRecord record) {
        // apply to api
        UserInfo ui = settings.getUserInfo();

        ApiRequest rq = new ApiRequest();
        rq.setHosts(settings.getApiHosts());
        rq.setPath("/api/payment/applyGooglePayment.json");
        rq.put("username", ui.getUsername());
        rq.put("password", ui.getPassword());
        rq.put("signInUsername", ui.getSignInUsername());
        rq.put("signInPassword", ui.getSignInPassword());
        rq.put("token", record.getPurchaseToken());
        rq.put("productId", (String) record.getProducts().get(0));
        rq.put("orderId", "PENDING_ORDER_ID");

        ApiClient.post(rq,
                new ApplyHistoryCallback(record));

        showProgress();
    }

    /**
     * Differs from applyPurchase only in the endpoint path; it uses the same callback, so success,
     * retry and finish handling are identical.
     */
    private void applySubscription(Purchase purchase, boolean finishOnSuccess) {
        // apply to api
        UserInfo ui = settings.getUserInfo();

        ApiRequest rq = new ApiRequest();
        rq.setHosts(settings.getApiHosts());
        rq.setPath("/api/payment/applyGoogleSubs.json");
        rq.put("username", ui.getUsername());
        rq.put("password", ui.getPassword());
        rq.put("signInUsername", ui.getSignInUsername());
        rq.put("signInPassword", ui.getSignInPassword());
        rq.put("token", purchase.getPurchaseToken());
        rq.put("productId", (String) purchase.getProducts().get(0));
        rq.put("orderId", purchase.getOrderId());

        ApiClient.post(rq,
                new ApplyPurchaseCallback(purchase, finishOnSuccess));

        showProgress();
    }

    /**
     * Always launches as type "inapp" and passes the sign-in username. The dialog opened here is
     * cleared by onPurchasesUpdated, onPurchaseFailed or onPurchaseCancelled.
     */
    private void purchaseProduct(Product product) {
        showProgress();

        billing.launchPurchase(product.getId(),
                "inapp",
                settings.getUserInfo().getSignInUsername()
        );
    }

    private BillingManager.BillingListener billingListener = new BillingManager.BillingListener() {
        @Override
        public void onPurchaseFailed(int code) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                }
            });

            // 7: item already owned
            if (code == 7) {
                Toast.makeText(ProductActivity.this, R.string.payment_owned_message, Toast.LENGTH_LONG).show();
                // Querying again lets onPurchasesQueried find the owned item and apply it to the
                // backend without closing the screen.
                billing.queryPurchases();
            } else {
                Toast.makeText(ProductActivity.this, R.string.purchase_error, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onPurchaseStarted() {

        }

        @Override
        public void onPurchaseHistoryRecord(PurchaseHistoryRecord record) {
            // apply history to server
            if (!record.getProducts().get(0).startsWith("subs_")) {
                applyHistoryPurchase(record);
            }
        }

        @Override
        public void onSkuDetailsLoaded(List details) {

        }

        @Override
        public void onPurchasesQueried(final List<Purchase> purchases) {
            // apply purchases to server
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (Purchase purchase : purchases) {
                        // The prefix is tested before the state, so any "subs_" purchase goes to
                        // the subscription endpoint whatever its state, even a pending one.
                        if (purchase.getProducts().get(0).startsWith("subs_")) {
                            applySubscription(purchase, false);
                        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            applyPurchase(purchase, false);
                        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                            showMessage(R.string.payment_pending);
                            // fromPurchase is true, so onConsumeFinished acknowledges the purchase
                            // when the response is 0 or shows the wait message otherwise.
                            billing.consumePurchase(purchase.getPurchaseToken(), true);
                        }
                    }
                }
            });
        }

        @Override
        public void onBillingSetupFailed() {
            Toast.makeText(ProductActivity.this, R.string.billing_setup_fail, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onBillingSetupFinished() {

        }

        @Override
        public void onPurchasesUpdated(final List<Purchase> purchases) {
            // product purchased, apply to server
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (Purchase purchase : purchases) {
                        if (purchase.getProducts().get(0).startsWith("subs_")) {
                            applySubscription(purchase, true);
                        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            // finishOnSuccess is true here, so a successful apply closes the
                            // activity with RESULT_OK.
                            applyPurchase(purchase, true);
                        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                            showMessage(R.string.payment_pending);
                            billing.consumePurchase(purchase.getPurchaseToken(), true);
                        }
                    }

                    dismissProgress();
                }
            });
        }

        @Override
        public void onConsumeFinished(String purchaseToken, int responseCode, boolean fromPurchase) {
            // Only consumes started for pending purchases react here; 0 is the billing library's
            // OK response code.
            if (fromPurchase) {
                if (responseCode == 0) {
                    billing.acknowledgePurchase(purchaseToken);
                } else {
                    // still pending
                    showMessage(R.string.payment_pending_wait);
                }
            }
        }

        @Override
        public void onPurchaseHistoryFinished() {

        }

        @Override
        public void onPurchaseCancelled() {
            // Clears the dialog that purchaseProduct opened.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                }
            });
        }

        @Override
        public void onBillingServiceDisconnected() {

        }
    };

    private void showMessage(int msg) {
        showMessageFor(msg, Toast.LENGTH_SHORT);
    }

    private void showMessageFor(int msg, int length) {
        Toast.makeText(this, msg, length).show();
    }

    /**
     * settings is set before BillingManager is created, and billingListener relies on it. The
     * adapter's select callback and the row click both lead to purchaseProduct.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product);

        settings = AppPrefs.getInstance(this);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        productList = (ListView) findViewById(R.id.gridProduct);
        ProductAdapter adapter = new ProductAdapter(
                this,
                new ProductSelectListener() {
                    @Override
                    public void onProductSelected(Product product) {
                        purchaseProduct(product);
                    }
                });

        productList.setAdapter(adapter);
        productList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View itemView, int position, long id) {
                // The product comes from the row view's tag; rows without one are ignored.
                Product p = (Product) itemView.getTag();
                if (p != null) {
                    purchaseProduct(p);
                }
            }
        });

        billing = new BillingManager(this, billingListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the billing connection and drops any open dialog so it does not outlive the
        // window.
        billing.destroy();
        dismissProgress();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar Up arrow just closes the screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
