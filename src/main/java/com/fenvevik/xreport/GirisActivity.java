/*
 * Runs the app's entry screen. It shows five onboarding slides that advance on a timer and copies
 * five switches from a Firebase Realtime Database node into Prefs. A user with a stored username
 * or accepted terms goes straight to MainActivity; anyone else gets terms and guest buttons. Both
 * buttons open the same terms sheet, and accepting it opens WebviewActivity, or MisafirActivity on
 * the guest path, and closes this screen. On Android 13 and later it asks for notification
 * permission, and the answer decides whether the device joins or leaves the messaging topics.
 */
package com.fenvevik.xreport;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fenvevik.xreport.utilis.xReportApp;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessaging;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import api.ApiClient;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import helpers.MessageDialog;
import prefs.PrefKeys;
import prefs.Prefs;

public class GirisActivity extends AppCompatActivity {

    /**
     * The three lists are parallel by index: the pager adapter reads the same position from each,
     * and its page count comes from slideTitles alone, so all three must keep the same length and
     * order.
     */
    private ArrayList slideDescriptions;
    private ArrayList slideImages;
    private ArrayList slideTitles;
    private ViewPager slidePager;
    DatabaseReference databaseReference;
    FirebaseDatabase firebaseDatabase;
    FirebaseAnalytics analytics;
    private ApiClient apiClient;
    private RelativeLayout rootLayout;
    /**
     * Index of the next slide the timer will show, not the one on screen; it starts at 1 because
     * slide 0 is already visible.
     */
    private int currentSlide = 0;
    /**
     * Created in startSlideshow and cancelled in onDestroy; its background thread keeps firing
     * every three seconds until then.
     */
    private Timer slideTimer;
    /**
     * Read from Prefs in onCreate. A non-empty value lets the confirm dialog appear, and it is the
     * account handed to setTrackingFlags after the terms call returns.
     */
    private String storedAccount = "";

    /**
     * Pairs tokens[i] with spans[i], so spans must be at least as long as tokens. Each span covers
     * only the first occurrence of its token in the current text, and positions are always taken
     * from the unchanged text.
     */
    private void applyLinkSpans(TextView target, String[] tokens, ClickableSpan[] spans) {
        SpannableString spannable = new SpannableString(target.getText());
        for (int i = 0; i < tokens.length; i++) {
            ClickableSpan span = spans[i];
            String token = tokens[i];
            String content = target.getText().toString();
            int start = content.indexOf(token);
            int end = start + token.length();
            spannable.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // ClickableSpan only receives taps when the TextView uses LinkMovementMethod; without this
        // line the links render but do nothing.
        target.setMovementMethod(LinkMovementMethod.getInstance());
        target.setText(spannable, TextView.BufferType.SPANNABLE);
    }

    /**
     * Reads the node once rather than listening for changes. Each of the five children must exist:
     * a missing one makes requireNonNull throw inside the callback, before any visibility or Prefs
     * value is written.
     */
    private void loadRemoteConfig() {
        databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String guestEnabledStr;
                Object obj;

                obj = dataSnapshot.child("appBakmaOnline").getValue();
                String bakmaEnabledStr = Objects.requireNonNull(obj).toString();
                obj = dataSnapshot.child("appOyverAcik").getValue();
                String overlayStatusStr = Objects.requireNonNull(obj).toString();
                obj = dataSnapshot.child("intAjaxNum").getValue();
                String ajaxCodeStr = Objects.requireNonNull(obj).toString();
                obj = dataSnapshot.child("misafirGirisi").getValue();
                guestEnabledStr = Objects.requireNonNull(obj).toString();
                obj = dataSnapshot.child("appTestId").getValue();
                String testUserIdStr = Objects.requireNonNull(obj).toString();

                // Only the exact text "true" shows the guest option. INVISIBLE rather than GONE
                // keeps the space it takes in the layout.
                int guestVisibility = guestEnabledStr.equals("true") ? View.VISIBLE : View.INVISIBLE;
                findViewById(R.id.misafirContainer).setVisibility(guestVisibility);
                findViewById(R.id.misafirButton).setVisibility(guestVisibility);

                // The guest switch stored here is what onCreate reads on the next launch. On a
                // first launch that read sees the default false until this callback arrives and
                // overrides the visibility.
                Prefs.getInstance(GirisActivity.this).putString(PrefKeys.APP_TEST_ID, testUserIdStr);
                Prefs.getInstance(GirisActivity.this).putString(PrefKeys.INT_AJAX_NUM, ajaxCodeStr);
                // Boolean.parseBoolean accepts "true" in any case and treats anything else as
                // false, unlike the exact equals check used for guest visibility above.
                Prefs.getInstance(GirisActivity.this).putBoolean(PrefKeys.APP_OYVER_ACIK, Boolean.parseBoolean(overlayStatusStr));
                Prefs.getInstance(GirisActivity.this).putBoolean(PrefKeys.APP_BAKMA_ONLINE, Boolean.parseBoolean(bakmaEnabledStr));
                Prefs.getInstance(GirisActivity.this).putBoolean(PrefKeys.MISAFIR_GIRISI, Boolean.parseBoolean(guestEnabledStr));
            }

            // On a cancelled read nothing is stored, so Prefs and the guest views keep whatever
            // onCreate set.
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * The adapter reads the slide lists directly, so they must be filled first, as onCreate does
     * before calling this.
     */
    private void startSlideshow() {
        slidePager = findViewById(R.id.vp_slider);
        slidePager.setAdapter(new OnboardingPagerAdapter());
        slidePager.addOnPageChangeListener(pageChangeListener);
        // getCurrentItem() is 0 on a fresh pager, so currentSlide becomes 1 and the first tick
        // moves to the second slide.
        currentSlide = slidePager.getCurrentItem() + 1;
        // This Handler is created on the main thread. Posting the Runnable through it moves
        // advanceSlide off the Timer's background thread, because the ViewPager may only be
        // changed on the UI thread.
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                advanceSlide();
            }
        };
        slideTimer = new Timer();
        slideTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(runnable);
            }
        }, 3000, 3000);
    }

    // Wraps back to the first slide after the fifth; the slide after it is the second.
    private void advanceSlide() {
        int targetSlide;
        // The 5 must equal the number of slides. Trace: ticks show slides 1, 2, 3 and 4 while
        // currentSlide climbs to 5; the next tick shows 0 and resets it to 1. Manual swipes do not
        // change currentSlide, because pageChangeListener is empty.
        if (currentSlide == 5) {
            targetSlide = 0;
            currentSlide = 1;
            slidePager.setCurrentItem(targetSlide, true);
        } else {
            targetSlide = currentSlide;
            slidePager.setCurrentItem(targetSlide, true);
            currentSlide++;
        }
    }

    /**
     * Used as the permission callback. A grant subscribes to the topic for the current default
     * language ("tr" or any other) plus the all-users topic; a denial unsubscribes from the same
     * pair. Only the topic for the language current at the time of the call is touched.
     */
    private static void updateTopicSubscriptions(Boolean granted) {
        if (granted) {
            if (Locale.getDefault().getLanguage().equals("tr")) {
                FirebaseMessaging.getInstance().subscribeToTopic("xReportTR");
            } else {
                FirebaseMessaging.getInstance().subscribeToTopic("xReportEN");
            }
            FirebaseMessaging.getInstance().subscribeToTopic("xReportUsers");

        } else {
            if (Locale.getDefault().getLanguage().equals("tr")) {
                FirebaseMessaging.getInstance().unsubscribeFromTopic("xReportTR");
            } else {
                FirebaseMessaging.getInstance().unsubscribeFromTopic("xReportEN");
            }
            FirebaseMessaging.getInstance().unsubscribeFromTopic("xReportUsers");

        }
    }

    /**
     * Registered in a field initializer so registration happens before the activity starts, as the
     * Activity Result API requires. The callback runs only after launch() is called in onCreate.
     */
    final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), GirisActivity::updateTopicSubscriptions);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_giris);
        slideTitles = new ArrayList();
        slideImages = new ArrayList();
        slideDescriptions = new ArrayList();
        apiClient = ApiClient.getInstance(this);
        rootLayout = findViewById(R.id.giris);

        // The order here must match the titles and descriptions below; position i in each list
        // forms one slide.
        slideImages.add(R.drawable.onboarding_1_preview);
        slideImages.add(R.drawable.onboarding_2_preview);
        slideImages.add(R.drawable.onboarding_3_preview);
        slideImages.add(R.drawable.onboarding_4_preview);
        slideImages.add(R.drawable.onboarding_5_preview);

        slideTitles.add(getString(R.string.app_onboarding_title1));
        slideTitles.add(getString(R.string.app_onboarding_title2));
        slideTitles.add(getString(R.string.app_onboarding_title3));
        slideTitles.add(getString(R.string.app_onboarding_title4));
        slideTitles.add(getString(R.string.app_onboarding_title5));

        slideDescriptions.add(getString(R.string.app_onboarding_desc1));
        slideDescriptions.add(getString(R.string.app_onboarding_desc2));
        slideDescriptions.add(getString(R.string.app_onboarding_desc3));
        slideDescriptions.add(getString(R.string.app_onboarding_desc4));
        slideDescriptions.add(getString(R.string.app_onboarding_desc5));

        firebaseDatabase = FirebaseDatabase.getInstance();
        analytics = FirebaseAnalytics.getInstance(this);
        databaseReference = firebaseDatabase.getReference(xReportApp.decodeBase64(xReportApp.decodeBase64("")));
        storedAccount = Prefs.getInstance(this).getString(PrefKeys.STORED_ACCOUNT);

        // The confirm dialog is only shown when the column could be added.
        try {
            // SQLite rejects adding a column that already exists with SQLiteException. So this
            // statement, and the dialog after it, succeed only once per database; on later
            // launches the catch swallows the error.
            xReportApp.database.execSQL("ALTER TABLE requests ADD COLUMN requested TEXT");
            if (!storedAccount.isEmpty()) showConfirmDialog();
        } catch (SQLiteException ignored) {
        }

        // The screen stays only when both the username is empty and terms are not accepted; either
        // one alone forwards to MainActivity.
        if (Prefs.getInstance(this).getString(PrefKeys.USERNAME).isEmpty() && Prefs.getInstance(this).getBoolean(PrefKeys.TERMS_ACCEPTED, false) == false) {
            int guestVisibility = Prefs.getInstance(this).getBoolean(PrefKeys.MISAFIR_GIRISI, false) ? View.VISIBLE : View.INVISIBLE;
            findViewById(R.id.misafirContainer).setVisibility(guestVisibility);
            findViewById(R.id.misafirButton).setVisibility(guestVisibility);

            findViewById(R.id.termsButton).setOnClickListener(this::onTermsButtonClick);
            findViewById(R.id.misafirButton).setOnClickListener(this::onGuestButtonClick);

            // POST_NOTIFICATIONS is a runtime permission only from API 33. On older versions
            // nothing is requested and the topics are not changed here. When the permission is
            // already granted the callback never runs either.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                int notificationPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS);
                if (notificationPermission != PackageManager.PERMISSION_GRANTED) {
                    permissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS);
                }
            }
        } else {
            Intent mainIntent = new Intent(this, MainActivity.class);
            startActivity(mainIntent);
            // finish() removes this screen, so Back from MainActivity does not return to it.
            finish();
        }

        // These two calls run on both branches above, including the forwarding one.
        loadRemoteConfig();
        startSlideshow();
    }

    private void onTermsButtonClick(View view) {
        showTermsSheet(false);
    }

    private void onGuestButtonClick(View view) {
        showTermsSheet(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the Timer thread so it no longer posts slide changes for a destroyed activity.
        // slideTimer is always set, because onCreate always calls startSlideshow.
        slideTimer.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * An inner class, so it can read the activity's three slide lists directly.
     */
    public class OnboardingPagerAdapter extends PagerAdapter {

        LayoutInflater inflater;

        @Override
        public int getCount() {
            return slideTitles.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Inflates with attachToRoot false and then adds the view itself. The returned view
         * doubles as the page key that isViewFromObject compares.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View viewItem = inflater.inflate(R.layout.item_onboarding, container, false);

            TextView textView = viewItem.findViewById(R.id.title);
            textView.setText((CharSequence) slideTitles.get(position));

            TextView textView2 = viewItem.findViewById(R.id.desc);
            textView2.setText((CharSequence) slideDescriptions.get(position));

            ImageView view = viewItem.findViewById(R.id.image);
            // The list holds Integer drawable IDs, boxed when onCreate added them, so they are
            // unboxed here.
            view.setImageResource(((Integer) slideImages.get(position)).intValue());

            container.addView(viewItem);
            return viewItem;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * The positive button leads to onConfirmAccept, which reports acceptance and closes this
     * dialog.
     */
    private void showConfirmDialog() {
        MessageDialog dialog = new MessageDialog(this, false);
        dialog.setDialogTitle(getString(R.string.app_confirm_title));
        dialog.setMessageText(getString(R.string.app_confirm_message));
        dialog.setPositiveText(getString(R.string.app_confirm_button));
        dialog.setOnPositiveClick(clickedDialog -> onConfirmAccept(dialog, clickedDialog));
        dialog.show();
    }

    private void onConfirmAccept(MessageDialog dialog, MessageDialog clickedDialog) {
        updateTermsAcceptance(true);
        // The network call started just above keeps running after the dialog closes; its callbacks
        // do not touch the dialog.
        dialog.cancel();
    }

    /**
     * misafir only decides which activity opens after acceptance; the sheet is the same on both
     * paths.
     */
    private void showTermsSheet(boolean misafir) {
        final ClickableSpan termsSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                xReportApp.showWebDialog(GirisActivity.this, PrefKeys.TERMS_URL);
            }
        };

        final ClickableSpan privacySpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                xReportApp.showWebDialog(GirisActivity.this, PrefKeys.PRIVACY_URL);
            }
        };

        // The placeholders are replaced as plain text instead of formatted, so the link words
        // appear literally in the message. applyLinkSpans then finds them by text search.
        String formatted = getString(R.string.app_terms_message)
                .replace("%1$s", getString(R.string.app_terms_link))
                .replace("%2$d", getString(R.string.app_privacy_link));

        final BottomSheetDialog sheet = new BottomSheetDialog(this);
        View sheetView = LayoutInflater.from(this).inflate(R.layout.sheet_terms, rootLayout, false);
        sheet.setContentView(sheetView);
        // With both settings off, Back and outside taps do nothing, so the user must press decline
        // or accept.
        sheet.setCancelable(false);
        sheet.setCanceledOnTouchOutside(false);
        TextView tosText = sheetView.findViewById(R.id.tosText);
        tosText.setText(formatted);

        applyLinkSpans(tosText,
                new String[]{getString(R.string.app_terms_link), getString(R.string.app_privacy_link)},
                new ClickableSpan[]{termsSpan, privacySpan});
        sheetView.findViewById(R.id.cancelTerms).setOnClickListener(clickedView -> onTermsDeclined(sheet, clickedView));
        sheetView.findViewById(R.id.acceptTerms).setOnClickListener(clickedView -> onTermsAccepted(sheet, misafir, clickedView));

        sheet.show();
    }

    /**
     * The sheet closes and a toast explains; this screen stays, and either button opens a new
     * sheet.
     */
    private void onTermsDeclined(BottomSheetDialog sheet, View view) {
        sheet.dismiss();
        Toast.makeText(GirisActivity.this, getString(R.string.app_terms_declined), Toast.LENGTH_LONG).show();
    }

    private void onTermsAccepted(BottomSheetDialog sheet, boolean misafir, View view) {
        sheet.dismiss();
        // Guests go to MisafirActivity and everyone else to WebviewActivity; finish() keeps Back
        // from returning here.
        Intent nextIntent = misafir ? new Intent(this, MisafirActivity.class) : new Intent(this, WebviewActivity.class);
        startActivity(nextIntent);
        finish();
    }

    /**
     * Every callback is empty, so page changes, including manual swipes, leave currentSlide
     * unchanged.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int index) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Success and failure run the same two steps, so the local tracking flags and Prefs commit
     * happen whatever the server answers.
     */
    public void updateTermsAcceptance(final boolean accepted) {
        apiClient.acceptTerms(new ApiClient.JsonResponseHandler() {
            @Override
            public void onSuccess(JSONObject response, Header[] headers) {
                xReportApp.setTrackingFlags(storedAccount, accepted);
                Prefs.getInstance(GirisActivity.this).commit();
            }

            @Override
            public void onFailure(int statusCode, Throwable error, JSONObject response) {
                xReportApp.setTrackingFlags(storedAccount, accepted);
                Prefs.getInstance(GirisActivity.this).commit();

            }
        });
    }

}
