/*
 * Runs the subscription plan screen: it loads store prices for three products through
 * BillingHelper, starts a purchase when a plan card or the purchase button is tapped, and posts
 * each completed or restored purchase to a verification endpoint. BillingHelper calls back into
 * onPricesLoaded, onPurchaseCompleted and onPurchaseRestored. Prices are cached in Prefs so a
 * later launch can show them before the store answers. A successful verification stores the active
 * product, sets the premium flag and moves to GirisActivity, while a failed one clears both
 * values.
 */
package com.fenvevik.xreport;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.NestedScrollView;

import billing.BillingHelper;
import billing.ProductPrice;
import billing.PurchaseInfo;
import billing.PurchaseListener;

import com.fenvevik.xreport.utilis.xReportApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import prefs.PrefKeys;
import prefs.Prefs;

import res.DrawableIds;
import res.LayoutIds;
import res.ViewIds;

public class AbonelikActivity extends Activity implements PurchaseListener{
    ImageView skipImage;
    TextView countdownText;
    /**
     * Countdown length in milliseconds before the skip image replaces the countdown text; with the
     * 1000 ms tick, integer division turns a tick of 3999 ms into the label 3.
     */
    int splashDelay = 4000;
    /**
     * Plan key read by planSatinal, one of "three", "mouth" or "week"; it starts as "three", so
     * the purchase button buys the three-month plan before any card is tapped.
     */
    String uruntipi = "three";

    /**
     * Created in onCreate, so startPurchase and the card taps only work after onCreate has run.
     */
    private BillingHelper billingHelper;

    /**
     * Built in onCreate on the main thread; it carries the delayed scroll and the 2000 ms wait
     * before three-month purchases are verified.
     */
    private Handler handler;

    /**
     * runOnUiThread runs the call at once when already on the main thread and otherwise posts it
     * there, so verification always starts from the UI thread.
     */
    private void PlanKontrol(PurchaseInfo purchase) {
        runOnUiThread(() -> PlanKontrol2(purchase));
    }

    private void PlanKontrol2(PurchaseInfo purchase) {
        sendPurchaseVerification(purchase.getProductId(), purchase.getPurchaseToken(), purchase.getOrderId());

    }


    /**
     * A label and its Prefs cache change only when the store returned a price for that product; a
     * missing product keeps the old text. Each findStoredValue hit overwrites PRICE_DETAIL, so
     * when all three are found it ends up holding the three-month detail, the last lookup. Label
     * names do not follow the order: odenecek1 is three-month, odenecek2 weekly, odenecek3
     * monthly.
     */
    private void FiyatKontrol(Map<String, ProductPrice> list) {
        TextView odenecek1 = findViewById(ViewIds.price_three_months);
        TextView odenecek2 = findViewById(ViewIds.price_weekly);
        TextView odenecek3 = findViewById(ViewIds.price_monthly);

        String newPrice = findStoredValue(list, PrefKeys.PRODUCT_WEEKLY);
        if (!newPrice.isEmpty()) {
            odenecek2.setText(newPrice);
            Prefs.getInstance(this).putString(PrefKeys.PRICE_WEEKLY, newPrice);
        }

        String newPrice2 = findStoredValue(list, PrefKeys.PRODUCT_MONTHLY);
        if (!newPrice2.isEmpty()) {
            odenecek3.setText(newPrice2);
            Prefs.getInstance(this).putString(PrefKeys.PRICE_MONTHLY, newPrice2);
        }

        String newPrice3 = findStoredValue(list, PrefKeys.PRODUCT_THREE_MONTHS);
        if (!newPrice3.isEmpty()) {
            odenecek1.setText(newPrice3);
            Prefs.getInstance(this).putString(PrefKeys.PRICE_THREE_MONTHS, newPrice3);
        }
    }


    /**
     * FOCUS_DOWN makes fullScroll jump to the end of the plan list.
     */
    private static void scrollToBottom(NestedScrollView scrollView) {
        scrollView.fullScroll(View.FOCUS_DOWN);
    }

    /**
     * Posting defers the scroll until the view's pending layout has run, so it uses the measured
     * content height.
     */
    private static void postScrollToBottom(NestedScrollView scrollView) {
        scrollView.post(() -> scrollToBottom(scrollView));
    }

    /**
     * A tap both records the plan and opens the store purchase flow at once, then highlights the
     * first card (three-month) and unhighlights the other two.
     */
    private void planoncesi(LinearLayout linearLayout1, LinearLayout linearLayout2, LinearLayout linearLayout3, View vie) {
        uruntipi = "three";
        startPurchase(PrefKeys.PRODUCT_THREE_MONTHS);
        linearLayout1.setBackground(ResourcesCompat.getDrawable(getResources(), DrawableIds.plan_selected, null));
        linearLayout2.setBackground(ResourcesCompat.getDrawable(getResources(), DrawableIds.plan_unselected, null));
        linearLayout3.setBackground(ResourcesCompat.getDrawable(getResources(), DrawableIds.plan_unselected, null));
    }

    /**
     * Monthly plan: same steps as planoncesi, with the second card highlighted.
     */
    private void planonceki(LinearLayout linearLayout1, LinearLayout linearLayout2, LinearLayout linearLayout3, View vie) {
        uruntipi = "mouth";
        startPurchase( PrefKeys.PRODUCT_MONTHLY);
        linearLayout1.setBackground(ResourcesCompat.getDrawable(getResources(), DrawableIds.plan_unselected, null));
        linearLayout2.setBackground(ResourcesCompat.getDrawable(getResources(), DrawableIds.plan_selected, null));
        linearLayout3.setBackground(ResourcesCompat.getDrawable(getResources(), DrawableIds.plan_unselected, null));
    }

    /**
     * Weekly plan: same steps, with the third card highlighted.
     */
    private void planata(LinearLayout linearLayout1, LinearLayout linearLayout2, LinearLayout linearLayout3, View vie) {
        uruntipi = "week";
        startPurchase(PrefKeys.PRODUCT_WEEKLY);
        linearLayout1.setBackground(ResourcesCompat.getDrawable(getResources(), DrawableIds.plan_unselected, null));
        linearLayout2.setBackground(ResourcesCompat.getDrawable(getResources(), DrawableIds.plan_unselected, null));
        linearLayout3.setBackground(ResourcesCompat.getDrawable(getResources(), DrawableIds.plan_selected, null));
    }

    /**
     * Restarts the store flow for the plan last chosen on a card; a value outside the three cases
     * starts nothing.
     */
    private void planSatinal(View view) {
        switch (uruntipi) {
            case "three":
                startPurchase(PrefKeys.PRODUCT_THREE_MONTHS);
                break;
            case "mouth":
                startPurchase(PrefKeys.PRODUCT_MONTHLY);
                break;
            case "week":
                startPurchase(PrefKeys.PRODUCT_WEEKLY);
                break;
        }
    }

    /**
     * Finishing after starting GirisActivity keeps the back button from returning to the plans.
     */
    private void loginsayfa(View view) {
        startActivity(new Intent(this, GirisActivity.class));
        finish();
    }

    private void geribildirim(View view) {
        xReportApp.showWebDialog(this, PrefKeys.FEEDBACK_PAGE);
    }

    /**
     * Restore path, run by onPurchaseRestored after its delay; it ends in the same verification as
     * a new purchase.
     */
    private void PlanKontrolRestore(PurchaseInfo purchase) {
        runOnUiThread(() -> PlanKontrol22(purchase));
    }

    private void PlanKontrol22(PurchaseInfo purchase) {
        sendPurchaseVerification(purchase.getProductId(), purchase.getPurchaseToken(), purchase.getOrderId());
    }

    /**
     * Builds a JSON body in which every user and purchase field is Base64-encoded through
     * xReportApp.encodeBase64, except the package name, which is sent as is. User key, name and
     * picture URL come from Prefs, so they are whatever was stored before this screen opened. The
     * device id is read from Settings.Secure under "android_id".
     */
    public void sendPurchaseVerification(String productId, String purchaseToken, String orderId) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setUserAgent(System.getProperty("http.agent"));
        StringEntity entity = null;
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("purchasePk", xReportApp.encodeBase64(Prefs.getInstance(this).getString(PrefKeys.USER_PK)));
            jsonBody.put("purchaseUname", xReportApp.encodeBase64(Prefs.getInstance(this).getString(PrefKeys.USER_NAME)));
            jsonBody.put("purchasePiUrl", xReportApp.encodeBase64(Prefs.getInstance(this).getString(PrefKeys.PROFILE_PIC_URL)));
            jsonBody.put("purchaseSkuId", xReportApp.encodeBase64(productId));
            jsonBody.put("purchaseToken", xReportApp.encodeBase64(purchaseToken));
            jsonBody.put("purchaseOrderId", xReportApp.encodeBase64(orderId));
            jsonBody.put("purchaseDeviceId", xReportApp.encodeBase64(Settings.Secure.getString(this.getContentResolver(), "android_id")));
            jsonBody.put("purchaseFrom", xReportApp.encodeBase64(Prefs.getInstance(this).getString(PrefKeys.PURCHASE_FROM)));
            jsonBody.put("authoryPackage", getPackageName());
            entity = new StringEntity(jsonBody.toString());
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        client.post(this, "https://api.app-backend.example/verifyPurchase", entity, "application/json", new JsonHttpResponseHandler() {
            // Every failure subscribes to a push topic chosen by language (the TR topic when the
            // device language is "tr", the EN topic for any other) and clears the active product
            // and premium flag.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject
                    errorResponse) {
                super.onFailure(statusCode, headers, t, errorResponse);

                if (Locale.getDefault().getLanguage().equals("tr")) {
                    FirebaseMessaging.getInstance().subscribeToTopic("xReportTR");
                } else {
                    FirebaseMessaging.getInstance().subscribeToTopic("xReportEN");
                }
                Prefs.getInstance(AbonelikActivity.this).putString(PrefKeys.ACTIVE_PRODUCT, "");
                Prefs.getInstance(AbonelikActivity.this).putBoolean(PrefKeys.IS_PREMIUM, false);
            }

            // Success unsubscribes from the same language topic, records productId as active, sets
            // premium and restarts the flow at GirisActivity.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (Locale.getDefault().getLanguage().equals("tr")) {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("xReportTR");
                } else {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("xReportEN");
                }
                Prefs.getInstance(AbonelikActivity.this).putString(PrefKeys.ACTIVE_PRODUCT, productId);
                Prefs.getInstance(AbonelikActivity.this).putBoolean(PrefKeys.IS_PREMIUM, true);

                Intent intent = new Intent(AbonelikActivity.this, GirisActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }


    @Override
    public void onPurchaseCompleted(PurchaseInfo purchase) {
        // Three-month plan purchases are verified after a short delay
        if (purchase.getProductId().equals(PrefKeys.PRODUCT_THREE_MONTHS)) {
            // The delayed route reaches the same sendPurchaseVerification call as the else branch;
            // only the timing differs.
            handler.postDelayed(() -> PlanKontrol(purchase), 2000);
        } else
            sendPurchaseVerification(purchase.getProductId(), purchase.getPurchaseToken(), purchase.getOrderId());
    }

    /**
     * Restores follow the same split as new purchases, so a restored plan that verifies also sets
     * premium and leaves this screen.
     */
    @Override
    public void onPurchaseRestored(PurchaseInfo purchase) {

        if (purchase.getProductId().equals(PrefKeys.PRODUCT_THREE_MONTHS)) {
            handler.postDelayed(() -> PlanKontrolRestore(purchase), 2000);
        } else
            sendPurchaseVerification(purchase.getProductId(), purchase.getPurchaseToken(), purchase.getOrderId());
    }

    /**
     * The result does not come back here; it arrives later through onPurchaseCompleted.
     */
    public void startPurchase(String productId) {
        billingHelper.launchPurchaseFlow(this, productId);
    }

    /**
     * Linear search for an entry whose key equals name. On a match it also writes that product's
     * price detail to PRICE_DETAIL, then returns the formatted price. When nothing matches it
     * returns an empty string, which FiyatKontrol reads as no new price.
     */
    public String findStoredValue(Map<String, ProductPrice> list, String name) {
        for (Map.Entry<String, ProductPrice> entry : list.entrySet()) {
            if (entry.getKey().equals(name)) {
                Prefs.getInstance(AbonelikActivity.this).putString(PrefKeys.PRICE_DETAIL, entry.getValue().getPriceDetail());
                return entry.getValue().getFormattedPrice();
            }
        }
        return "";
    }

    /**
     * FiyatKontrol touches views, and Android allows that only on the main thread.
     */
    @Override
    public void onPricesLoaded(Map<String, ProductPrice> list) {
        FiyatKontrol(list);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_abonelik);

        // Either a non-empty stored SESSION or a true SKIP_TO_MAIN sends the user straight to
        // MainActivity.
        if (!Prefs.getInstance(this).getString(PrefKeys.SESSION).isEmpty() || Prefs.getInstance(this).getBoolean(PrefKeys.SKIP_TO_MAIN, false)) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }


        // Must exist before the delayed posts below and before any purchase callback, since both
        // paths post to it.
        handler = new Handler();



        skipImage = findViewById(ViewIds.skip_image);
        countdownText = findViewById(ViewIds.countdown_text);
        NestedScrollView scrollView = findViewById(ViewIds.plan_scroll);
        // Waits 2000 ms, then posts the scroll, so the plan list shows its bottom once layout is
        // done.
        handler.postDelayed(() -> postScrollToBottom(scrollView), 2000);
        // The countdown shows first; the skip image appears only when the timer finishes.
        skipImage.setVisibility(View.GONE);
        countdownText.setVisibility(View.VISIBLE);
        // Products whose prices BillingHelper is asked to load; FiyatKontrol looks up the same
        // three keys.
        List<String> productList = new ArrayList<>();
        productList.add(PrefKeys.PRODUCT_WEEKLY);
        productList.add(PrefKeys.PRODUCT_MONTHLY);
        productList.add(PrefKeys.PRODUCT_THREE_MONTHS);
        List<String> abonelik = Collections.singletonList("lifetime");
        List<String> tek = Collections.singletonList("lifetime");

        billingHelper = new BillingHelper(this ,  tek, abonelik,  productList, PrefKeys.BILLING_KEY, true);
        // Without this listener, price and purchase callbacks would not reach this activity.
        billingHelper.setListener(this);


        // Card order matters: the first card is three-month, the second monthly, the third weekly,
        // which is the order the plan methods assume when they highlight one card.
        LinearLayout linearLayout1 = findViewById(ViewIds.plan_three_months);
        LinearLayout linearLayout2 = findViewById(ViewIds.plan_monthly);
        LinearLayout linearLayout3 = findViewById(ViewIds.plan_weekly);

        ViewTreeObserver viewTreeObserver = linearLayout1.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    linearLayout1.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }

        new CountDownTimer(splashDelay, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // For example 2999 ms shows 2, because the division drops the remainder.
                countdownText.setText(String.valueOf(millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                countdownText.setVisibility(View.GONE);
                skipImage.setVisibility(View.VISIBLE);
            }
        }.start();
        // Each card tap starts the purchase flow for its plan right away; the purchase button
        // repeats it for the last chosen plan.
        linearLayout1.setOnClickListener(view -> planoncesi(linearLayout1, linearLayout2, linearLayout3, view));
        linearLayout2.setOnClickListener(view -> planonceki(linearLayout1, linearLayout2, linearLayout3, view));
        linearLayout3.setOnClickListener(view -> planata(linearLayout1, linearLayout2, linearLayout3, view));
        findViewById(ViewIds.purchase_button).setOnClickListener(view -> planSatinal(view));
        skipImage.setOnClickListener(view -> loginsayfa(view));


        TextView odenecek2 = findViewById(ViewIds.price_weekly);
        TextView odenecek3 = findViewById(ViewIds.price_monthly);
        TextView odenecek1 = findViewById(ViewIds.price_three_months);

        // Values that FiyatKontrol cached on an earlier run; an empty string leaves the layout's
        // own text.
        String oldPrice2 = Prefs.getInstance(this).getString(PrefKeys.PRICE_WEEKLY);
        String oldPrice3 = Prefs.getInstance(this).getString(PrefKeys.PRICE_MONTHLY);
        String oldPrice1 = Prefs.getInstance(this).getString(PrefKeys.PRICE_THREE_MONTHS);

        // Show the last known prices until fresh ones arrive
        if (!oldPrice2.isEmpty())
            odenecek2.setText(oldPrice2);
        if (!oldPrice3.isEmpty())
            odenecek3.setText(oldPrice3);
        if (!oldPrice1.isEmpty())
            odenecek1.setText(oldPrice1);

        // Opens the FEEDBACK_PAGE web dialog through xReportApp.
        findViewById(ViewIds.feedback_button).setOnClickListener(view -> geribildirim(view));


    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
