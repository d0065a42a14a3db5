/*
 * Splash screen that waits one second, reads one snapshot of remote configuration from Firebase
 * Realtime Database, caches several flags in Prefs and then either shows a maintenance or update
 * message or moves on. The next screen is AbonelikActivity when SUBSCRIPTION_ON_START is true and
 * GirisActivity otherwise. A second delayed task at 5500 ms acts as a timeout and opens
 * GirisActivity if the progress bar is still showing. Both tasks run on one handler, which
 * onDestroy clears.
 */
package com.fenvevik.xreport;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvevik.xreport.utilis.xReportApp;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Objects;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import prefs.PrefKeys;
import prefs.Prefs;

import res.AnimIds;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

public class AcilisActivity extends Activity {
    private ProgressBar progressBar;
    private TextView messageText;
    private ImageView logoImage;
    private Animation fadeAnimation;
    private Handler handler;
    FirebaseDatabase database;
    DatabaseReference configReference;

    /**
     * On the success path this reads the flag onDataChange has just stored. On cancellation it
     * reads whatever an earlier launch cached, or false.
     */
    private void openNextScreen() {
        Intent intent;
        if (Prefs.getInstance(this).getBoolean(PrefKeys.SUBSCRIPTION_ON_START, false)) {
            intent = new Intent(this, AbonelikActivity.class);
        } else {
            intent = new Intent(this, GirisActivity.class);
        }
        startActivity(intent);
        finish();
    }

    private void loadRemoteConfig() {
        Button actionButton = findViewById(ViewIds.action_button);
        // A single-value listener delivers one callback and then detaches, so configuration is
        // read once per splash.
        configReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {
                // An answer after the timeout already left the splash opens nothing more.
                if (isFinishing()) return;
                // A failed read still moves on, the same way a normal result with no gate would.
                progressBar.setVisibility(View.GONE);
                openNextScreen();
            }

            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (isFinishing()) return;
                // Every key must be present: requireNonNull throws NullPointerException for any
                // missing child and ends this callback. Values are turned into strings, so a
                // stored boolean true and the string "true" compare the same.
                String onlineController = Objects.requireNonNull(snapshot.child("appBakmaOnline").getValue()).toString();
                String onlineApp = Objects.requireNonNull(snapshot.child("appOyverAcik").getValue()).toString();
                String controlPanelOnline = Objects.requireNonNull(snapshot.child("controlOnline").getValue()).toString();
                String controlType = Objects.requireNonNull(snapshot.child("controlType").getValue()).toString();
                String packageUrl = Objects.requireNonNull(snapshot.child("appPackageName").getValue()).toString();
                String inLiveVersion = Objects.requireNonNull(snapshot.child("inLiveVersion").getValue()).toString();
                String ajaxInterval = Objects.requireNonNull(snapshot.child("intAjaxNum").getValue()).toString();
                String maintenance = Objects.requireNonNull(snapshot.child("mainTenance").getValue()).toString();
                String guestLogin = Objects.requireNonNull(snapshot.child("misafirGirisi").getValue()).toString();
                String testId = Objects.requireNonNull(snapshot.child("appTestId").getValue()).toString();
                String subscriptionRequired = Objects.requireNonNull(snapshot.child("subOnStart").getValue()).toString();

                // Six of the eleven values are cached; the other five are only used for the gates
                // below.
                Prefs.getInstance(AcilisActivity.this).putString(PrefKeys.TEST_ID, testId);
                Prefs.getInstance(AcilisActivity.this).putString(PrefKeys.AJAX_INTERVAL, ajaxInterval);
                Prefs.getInstance(AcilisActivity.this).putBoolean(PrefKeys.APP_OPEN, Boolean.parseBoolean(onlineApp));
                Prefs.getInstance(AcilisActivity.this).putBoolean(PrefKeys.CONTROLLER_ONLINE, Boolean.parseBoolean(onlineController));
                Prefs.getInstance(AcilisActivity.this).putBoolean(PrefKeys.SUBSCRIPTION_ON_START, Boolean.parseBoolean(subscriptionRequired));
                Prefs.getInstance(AcilisActivity.this).putBoolean(PrefKeys.GUEST_LOGIN, Boolean.parseBoolean(guestLogin));

                // These checks use exact equals("true"), unlike parseBoolean above, so a stored
                // "True" caches as true but does not open the gates. Maintenance and version gates
                // apply only while controlOnline is true.
                if (controlPanelOnline.equals("true")) {
                    if (maintenance.equals("true")) {
                        progressBar.setVisibility(View.GONE);
                        messageText.setText(getString(StringIds.maintenance_message));
                        actionButton.setText(getString(StringIds.close_app));
                        actionButton.setVisibility(View.VISIBLE);
                        actionButton.setOnClickListener(v -> closeActivity(v));
                        // Returning with the progress bar hidden also disarms the 5500 ms timeout,
                        // which acts only on a visible bar.
                        return;
                    }
                    // The comparison is exact against the version string written here, so any
                    // other remote value, older or newer, shows the update prompt.
                    if (!inLiveVersion.equals("7.07.224")) {
                        progressBar.setVisibility(View.GONE);
                        // Only controlType "normal" picks the softer wording; the button text and
                        // its action are the same either way.
                        messageText.setText(controlType.equals("normal")
                                ? getString(StringIds.new_version_available)
                                : getString(StringIds.update_now));
                        actionButton.setVisibility(View.VISIBLE);
                        actionButton.setText(getString(StringIds.update_now));
                        actionButton.setOnClickListener(v -> openStoreListing(packageUrl, v));
                        return;
                    }
                }
                progressBar.setVisibility(View.GONE);
                openNextScreen();
            }

            private void closeActivity(View v) {
                finish();
            }

            // The market: scheme opens the Play Store app. When no app handles it,
            // ActivityNotFoundException falls back to the web listing. The splash finishes either
            // way.
            private void openStoreListing(String packageUrl, View v) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageUrl)));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageUrl)));
                }
                finish();
            }
        });
    }

    /**
     * Timeout path: a visible bar means no callback has finished. It always goes to GirisActivity,
     * bypassing the subscription flag, and after finish() a late callback returns early through
     * isFinishing().
     */
    private void finishSplashIfVisible() {
        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
            startActivity(new Intent(this, GirisActivity.class));
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_acilis);

        messageText = findViewById(ViewIds.message_text);
        logoImage = findViewById(ViewIds.logo_image);
        progressBar = findViewById(ViewIds.progress_bar);

        messageText.setVisibility(View.INVISIBLE);
        logoImage.setVisibility(View.INVISIBLE);

        database = FirebaseDatabase.getInstance();
        configReference = database.getReference(xReportApp.decodeBase64(xReportApp.decodeBase64("")));
        fadeAnimation = AnimationUtils.loadAnimation(getApplicationContext(), AnimIds.fade_in);

        handler = new Handler();
        // Both delays count from creation, so the config read gets about 4500 ms (5500 minus 1000)
        // before the timeout fires.
        handler.postDelayed(this::loadRemoteConfig, 1000);
        handler.postDelayed(this::finishSplashIfVisible, 5500);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing all callbacks keeps either delayed task from firing after the activity is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        messageText.setVisibility(View.INVISIBLE);
        logoImage.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        messageText.startAnimation(fadeAnimation);
        logoImage.startAnimation(fadeAnimation);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
