/*
 * Drives the paid-tier screens under Robolectric and checks three things: each plan tap launches
 * the matching billing product, the chosen plan's card gets the selected background while the
 * others revert, and purchases delivered through BillingHelper end with the premium flag and
 * stored SKU cleared. Tests that need the signed-in main screen go through openMain, which starts
 * the API server held in server and signs in through TestSupport. stopServer stops that server
 * after each test. Prefs is the application's singleton, so values written before an activity is
 * built are the ones the activity reads during setup.
 */
package com.fenvevik.xreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import billing.BillingHelper;
import billing.ProductPrice;
import billing.PurchaseInfo;
import prefs.PrefKeys;
import prefs.Prefs;
import server.ApiServer;

/** The paid tier: AbonelikActivity, PeriodFragment inside MainActivity, and purchases sent to verification. */
@RunWith(RobolectricTestRunner.class)
public class PaidTierTest {
    /**
     * Set only by openMain and left null by tests that never open the main screen, which is why
     * stopServer checks for null.
     */
    private ApiServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private Prefs prefs() {
        return Prefs.getInstance(RuntimeEnvironment.getApplication());
    }

    /** The drawable resource that the view's background was made from. */
    private static int background(View view) {
        // Compares the resource id the shadow recorded when the drawable was created, because two
        // drawables inflated from the same resource are not equal objects.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private static String dialogUrl() {
        // Asserts that the most recent dialog is on screen, then returns the URL its WebView last
        // loaded, so callers must have just opened a dialog that contains a web_view.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return shadowOf((WebView) dialog.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    private MainActivity openMain() throws Exception {
        // Order matters: the server must run before signIn, and signIn must start MainActivity so
        // that nextStarted returns that intent. The intent is then used to build the real
        // activity, and idle(200) lets the work it posts on start settle.
        server = TestSupport.startServer();
        TestSupport.signIn(TestSupport.USER, TestSupport.PASSWORD);
        Intent main = TestSupport.nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        TestSupport.idle(200);
        return activity;
    }

    @Test
    public void subscriptionScreenShowsPricesSelectsPlansAndEndsInSkip() throws Exception {
        // Prices are stored before the activity is built, so the labels show them at setup; the
        // monthly plan has no stored price and shows its plan name string instead.
        prefs().putString(PrefKeys.PRICE_WEEKLY, "$1.99");
        prefs().putString(PrefKeys.PRICE_THREE_MONTHS, "$9.99");
        Activity activity = Robolectric.buildActivity(AbonelikActivity.class).setup().get();
        TextView weekly = activity.findViewById(R.id.price_weekly);
        assertEquals("$1.99", weekly.getText().toString());
        assertEquals("$9.99", ((TextView) activity.findViewById(R.id.price_three_months)).getText().toString());
        assertEquals(activity.getString(R.string.plan_monthly_name),
                ((TextView) activity.findViewById(R.id.price_monthly)).getText().toString());

        // Fresh prices from the store replace the shown and stored ones
        BillingHelper.getLast().deliverPrices(Collections.singletonMap(PrefKeys.PRODUCT_WEEKLY,
                new ProductPrice("$2.49", "USD", "per week")));
        // One delivered price both updates the visible label and overwrites PRICE_WEEKLY in Prefs.
        assertEquals("$2.49", weekly.getText().toString());
        assertEquals("$2.49", prefs().getString(PrefKeys.PRICE_WEEKLY));

        int selected = R.drawable.plan_selected;
        int unselected = R.drawable.plan_unselected;
        View three = activity.findViewById(R.id.plan_three_months);
        View month = activity.findViewById(R.id.plan_monthly);
        View week = activity.findViewById(R.id.plan_weekly);
        // A plan tap launches its product at once and moves the selected background to that card,
        // leaving the other two unselected.
        month.performClick();
        assertEquals(PrefKeys.PRODUCT_MONTHLY, BillingHelper.getLastLaunched());
        assertEquals(selected, background(month));
        assertEquals(unselected, background(three));
        assertEquals(unselected, background(week));
        week.performClick();
        assertEquals(PrefKeys.PRODUCT_WEEKLY, BillingHelper.getLastLaunched());
        assertEquals(selected, background(week));
        assertEquals(unselected, background(month));

        // Resets the helper's last launched product to an empty one, so the next assertion can
        // pass only if the purchase button itself relaunches the selected weekly plan.
        BillingHelper.getLast().launchPurchaseFlow(activity, "");
        activity.findViewById(R.id.purchase_button).performClick();
        assertEquals(PrefKeys.PRODUCT_WEEKLY, BillingHelper.getLastLaunched());

        activity.findViewById(R.id.feedback_button).performClick();
        assertEquals(PrefKeys.FEEDBACK_PAGE, dialogUrl());

        // The skip image stays hidden while the countdown runs. After 4.5 seconds of idling, the
        // countdown text is gone and skip is visible; tapping it starts GirisActivity and finishes
        // this screen.
        View skip = activity.findViewById(R.id.skip_image);
        assertEquals(View.GONE, skip.getVisibility());
        TestSupport.idle(4500);
        assertEquals(View.GONE, activity.findViewById(R.id.countdown_text).getVisibility());
        assertEquals(View.VISIBLE, skip.getVisibility());
        skip.performClick();
        assertEquals(GirisActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void subscriptionScreenSendsASignedInAccountToMain() {
        // With a stored session, the subscription screen forwards to MainActivity during setup and
        // finishes without waiting for input.
        prefs().putString(PrefKeys.SESSION, "sessionid=abc");
        Activity activity = Robolectric.buildActivity(AbonelikActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void periodFragmentStartsEachPlanAndClosesAndInforms() throws Exception {
        MainActivity activity = openMain();
        // Opening the plans from the drawer records "DrawerSubscription" as the purchase origin
        // before any plan is chosen.
        activity.findViewById(R.id.btn_subscription).performClick();
        TestSupport.idle(200);
        assertEquals("DrawerSubscription", prefs().getString(PrefKeys.PURCHASE_FROM));
        View three = activity.findViewById(R.id.three_months_layout);
        assertNotNull(three);
        View month = activity.findViewById(R.id.month_layout);
        View week = activity.findViewById(R.id.week_layout);
        int selected = R.drawable.plan_selected;
        int unselected = R.drawable.plan_unselected;

        // The same selection rules as the subscription screen, but with the PLAN_* products.
        month.performClick();
        assertEquals(PrefKeys.PLAN_MONTH, BillingHelper.getLastLaunched());
        assertEquals(selected, background(month));
        week.performClick();
        assertEquals(PrefKeys.PLAN_WEEK, BillingHelper.getLastLaunched());
        assertEquals(selected, background(week));
        assertEquals(unselected, background(month));
        assertEquals(unselected, background(three));
        // Resets the last launched product so that period_continue is proven to launch the
        // selected weekly plan.
        BillingHelper.getLast().launchPurchaseFlow(activity, "");
        activity.findViewById(R.id.period_continue).performClick();
        assertEquals(PrefKeys.PLAN_WEEK, BillingHelper.getLastLaunched());
        three.performClick();
        assertEquals(PrefKeys.PLAN_THREE_MONTHS, BillingHelper.getLastLaunched());
        assertEquals(selected, background(three));

        // The dialog is dismissed so that later dialog lookups cannot pick up this one.
        activity.findViewById(R.id.period_info).performClick();
        assertEquals(PrefKeys.WEB_DIALOG_URL, dialogUrl());
        ShadowDialog.getLatestDialog().dismiss();

        // Closing through the menu button hides the fragment's frame and shows the main content
        // again.
        activity.findViewById(R.id.period_menu_button).performClick();
        TestSupport.idle(200);
        assertEquals(View.GONE, activity.findViewById(R.id.frame_container_normal).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.content_container).getVisibility());
    }

    /**
     * Puts the app into a premium state for the given SKU and delivers a purchase for it. It then
     * waits for verification to turn IS_PREMIUM false; the default of true means a missing key is
     * not taken as a refusal. Afterwards PURCHASED_SKU must be empty.
     */
    private void deliverAndExpectRefusal(String product) throws InterruptedException {
        // The device's id, which a phone always has and the purchase post carries
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "4f1c2a9e7d3b5c60");
        prefs().putBoolean(PrefKeys.IS_PREMIUM, true);
        prefs().putString(PrefKeys.PURCHASED_SKU, product);
        BillingHelper.getLast().deliverPurchase(new PurchaseInfo(product, "token-1", "GPA.1"));
        assertTrue(TestSupport.waitFor(() -> !prefs().getBoolean(PrefKeys.IS_PREMIUM, true)));
        assertEquals("", prefs().getString(PrefKeys.PURCHASED_SKU));
    }

    @Test
    public void deliveredPurchasesAreRefusedByVerification() throws Exception {
        // Each screen is built first and a purchase is then delivered through
        // BillingHelper.getLast, so refusal is checked on the subscription screen, the main screen
        // and the profile screen in turn.
        Robolectric.buildActivity(AbonelikActivity.class).setup();
        deliverAndExpectRefusal(PrefKeys.PRODUCT_MONTHLY);

        openMain();
        deliverAndExpectRefusal(PrefKeys.PRODUCT_THREE_MONTHS);

        // The extras describe a private profile with an empty picture address, which is enough for
        // ProfilActivity to set up.
        Intent profile = new Intent(RuntimeEnvironment.getApplication(),
                ProfilActivity.class)
                .putExtra("userId", "1002").putExtra("userName", "alice.wells").putExtra("fullName", "Alice Wells")
                .putExtra("profilePicture", "").putExtra("edgeFollowers", "0").putExtra("edgeFollowings", "0")
                .putExtra("edgeMediaCount", "0").putExtra("profilePrivateStat", true);
        Activity profil = Robolectric.buildActivity(ProfilActivity.class, profile).setup().get();
        profil.findViewById(R.id.upgrade_button).performClick();
        assertEquals(PrefKeys.PREMIUM_SKU, BillingHelper.getLastLaunched());
        assertEquals("ProfilePage", prefs().getString(PrefKeys.PURCHASE_FROM));
        deliverAndExpectRefusal(PrefKeys.PREMIUM_SKU);
        // A refused purchase leaves the profile screen open.
        assertFalse(profil.isFinishing());
    }
}
