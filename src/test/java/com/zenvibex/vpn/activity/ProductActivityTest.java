/*
 * Robolectric tests of the product purchase screen, each against a local HttpServer that plays the
 * payment API. The server records every call in applied and approves only tokens beginning "ok".
 * The first test runs with no Play Store: it expects the setup-failure toast and two listed
 * products, and checks that buying fails without calling the API. The second test swaps in a
 * recording billing manager, then feeds purchases straight into the activity's billing listener.
 * setUp has to run before any activity is built, because it resets the settings singleton to point
 * at the server and stores the user and product list.
 */
package com.zenvibex.vpn.activity;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.ListView;

import com.android.billingclient.api.Purchase;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.config.AppPrefs;
import app.config.Product;
import billing.BillingManager;
import us.brarolio.speedvpn.R;

@RunWith(RobolectricTestRunner.class)
public class ProductActivityTest {
    /** Payment API: accepts tokens starting "ok", refuses the rest (stubs.backend refuses all). */
    private HttpServer server;
    /**
     * Synchronized because the server's handler thread adds entries while the test thread polls
     * them in waitFor. Each entry is the endpoint file plus the token, e.g.
     * "applyGooglePayment.json ok-one".
     */
    private final List<String> applied = Collections.synchronizedList(new ArrayList<String>());

    /** Keeps the consumes ProductActivity asks for instead of sending them to the store. */
    static class RecordingBilling extends BillingManager {
        /**
         * Each entry is the token, with " pending" appended when fromPurchase is true, so the
         * PENDING purchase in the second test shows up as "waiting pending".
         */
        final List<String> consumed = new ArrayList<>();

        RecordingBilling(Activity activity, BillingListener listener) {
            super(activity, listener);
        }

        @Override
        public void consumePurchase(String token, boolean fromPurchase) {
            consumed.add(token + (fromPurchase ? " pending" : ""));
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress() when
        // the API base URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One context serves every path under /api/payment/, and whatever follows that prefix is
        // recorded as the endpoint name.
        server.createContext("/api/payment/", ex -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = ex.getRequestBody()) {
                in.transferTo(body);
            }
            // If the form body has no token= field, the token stays empty, and since an empty
            // token does not start with "ok" the call is refused.
            String token = "";
            for (String kv : body.toString("UTF-8").split("&")) {
                if (kv.startsWith("token=")) {
                    // substring(6) skips the six characters of "token=", and the rest is
                    // URL-decoded.
                    token = URLDecoder.decode(kv.substring(6), "UTF-8");
                }
            }
            applied.add(ex.getRequestURI().getPath().replace("/api/payment/", "") + " " + token);
            // Approved tokens get code 0 with account data; all other tokens get code -20 and no
            // data.
            byte[] answer = (token.startsWith("ok")
                    ? "{\"code\":0,\"message\":\"\",\"notice\":\"\",\"data\":{\"username\":\"demo_vip\",\"password\":\"demo-pass\"}}"
                    : "{\"code\":-20,\"message\":\"not verified\",\"notice\":\"\"}").getBytes(UTF_8);
            // The content length is the answer's byte count, and close() ends the exchange after
            // the body is written.
            ex.sendResponseHeaders(200, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        server.start();
        // The singleton is reset here so that the activity built later reads this server's
        // address.
        AppPrefs prefs = Screens.prefs("http://127.0.0.1:" + server.getAddress().getPort());
        Screens.saveUser(prefs);
        // The first product is the one whose buy button the first test clicks, and the second is
        // the one routed to the subscription endpoint.
        prefs.setProductList(Arrays.asList(
                new Product(new JSONObject().put("id", "vip_30days").put("name", "VIP 30 days").put("price", 4.99)),
                new Product(new JSONObject().put("id", "subs_monthly").put("name", "VIP monthly").put("price", 3.99))));
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for exchanges still in progress.
        server.stop(0);
    }

    /**
     * Builds a Purchase from its JSON form. The order id is derived from the token (e.g.
     * "order-ok-one"), and the signature is a fixed string.
     */
    private static Purchase purchase(String productId, String token, int jsonState) throws Exception {
        return new Purchase(new JSONObject().put("orderId", "order-" + token).put("productId", productId)
                .put("purchaseToken", token).put("purchaseState", jsonState).toString(), "signature");
    }

    @Test
    public void listsProductsAndBuyingFailsWithoutPlayStore() throws Exception {
        ProductActivity activity = Robolectric.buildActivity(ProductActivity.class).setup().get();
        // Without a Play Store, billing setup fails as soon as the screen is created, which is
        // where this toast comes from.
        assertEquals(activity.getString(R.string.billing_setup_fail), ShadowToast.getTextOfLatestToast());
        ListView list = activity.findViewById(R.id.gridProduct);
        assertEquals(2, list.getAdapter().getCount());

        // Builds row 0 (vip_30days) through the adapter and clicks its buy button.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnBuy).performClick();
        Screens.waitFor(() -> activity.getString(R.string.purchase_error).equals(ShadowToast.getTextOfLatestToast()));
        // No API call was made, because the purchase never started.
        assertTrue(applied.isEmpty());
    }

    @Test
    public void purchasesRouteByIdAndStateAndAreConsumedOnlyWhenTheApiAccepts() throws Exception {
        ProductActivity activity = Robolectric.buildActivity(ProductActivity.class).setup().get();
        // The recorder is given the activity's own listener, so its callbacks reach the same code.
        // It has to replace the billing field before any purchase is fed in.
        RecordingBilling billing = new RecordingBilling(activity, ReflectionHelpers.getField(activity, "billingListener"));
        ReflectionHelpers.setField(activity, "billing", billing);
        // Calling the listener directly simulates the store reporting these purchases.
        BillingManager.BillingListener listener = ReflectionHelpers.getField(activity, "billingListener");

        // JSON purchaseState 0 is PURCHASED, 4 is PENDING.
        listener.onPurchasesUpdated(Arrays.asList(
                purchase("subs_monthly", "ok-subs", 0),
                purchase("vip_30days", "ok-one", 0),
                purchase("vip_30days", "refused", 0),
                purchase("vip_30days", "waiting", 4)));
        // The refused one ends in the retry dialog, after all three answers.
        Screens.waitFor(() -> applied.size() == 3 && billing.consumed.size() == 3
                && ShadowDialog.getShownDialogs().stream().anyMatch(d -> !(d instanceof ProgressDialog)));

        // subs_monthly goes to applyGoogleSubs.json and vip_30days to applyGooglePayment.json,
        // while the PENDING purchase never reaches the API. Sets are compared because the answers
        // may arrive in any order.
        assertEquals(new HashSet<>(Arrays.asList("applyGoogleSubs.json ok-subs", "applyGooglePayment.json ok-one",
                "applyGooglePayment.json refused")), new HashSet<>(applied));
        // The refused token is not consumed because the API answered -20, whereas the pending
        // purchase is consumed with fromPurchase set to true.
        assertEquals(new HashSet<>(Arrays.asList("ok-subs", "ok-one", "waiting pending")), new HashSet<>(billing.consumed));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
