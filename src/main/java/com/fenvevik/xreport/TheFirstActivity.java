/*
 * Splash screen that decides where a launch goes. onCreate records in Prefs whether the launch
 * Intent carried extras, then schedules checkRemoteConfig after 1.7 s and a skipToLogin fallback
 * after 6 s on the same Handler. checkRemoteConfig reads the "results" node of Firebase Realtime
 * Database once and saves its crash flag to Prefs. It then opens GirisActivity, shows a
 * maintenance message, or offers a store update. The progress bar works as a pending flag: every
 * branch that handles an answer hides it, so the fallback navigates only while no answer has
 * arrived.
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

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;


import prefs.PrefKeys;
import prefs.Prefs;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

public class TheFirstActivity extends Activity {

    FirebaseDatabase database;
    DatabaseReference resultsRef;

    private TextView txtMessage;
    private ProgressBar progressBar;
    private Animation fadeIn;
    private ImageView imgLogo;
    private Handler handler;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passes the launch Intent through the same extras handling that later Intents get; the
        // handling only writes to Prefs, so it does not depend on the views.
        onNewIntent(getIntent());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thefirst);
        txtMessage = findViewById(R.id.splashXCheck);
        imgLogo = findViewById(R.id.splashXLogo);
        progressBar = findViewById(R.id.splashXProgress);
        // Text and logo start invisible; onPause hides them again and onResume starts the fade-in
        // animation on them.
        txtMessage.setVisibility(View.INVISIBLE);
        imgLogo.setVisibility(View.INVISIBLE);

        database = FirebaseDatabase.getInstance();
        resultsRef = database.getReference("results");
        fadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);

        handler = new Handler();
        // Delay in milliseconds before the one-time database read.
        handler.postDelayed(this::checkRemoteConfig, 1700);

        // Fallback after 6 s that opens GirisActivity only if the progress bar is still visible,
        // meaning no answer has been handled yet.
        handler.postDelayed(this::skipToLogin, 6000);
    }

    private void checkRemoteConfig() {
        // Looked up here so the maintenance and update branches can reuse the same button.
        Button xOkButton = findViewById(R.id.splashXButton);
        resultsRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange( DataSnapshot snapshot) {
                // An answer after the fallback already left the splash opens nothing more.
                if (isFinishing()) return;

                // A missing child reads as the text "null" instead of throwing, so routing goes
                // on.
                String controlOnline = String.valueOf(snapshot.child("controlOnline").getValue());
                String controlType = String.valueOf(snapshot.child("controlType").getValue());
                String appPackageName = String.valueOf(snapshot.child("appPackageName").getValue());
                String inLiveVersion = String.valueOf(snapshot.child("inLiveVersion").getValue());
                String mainTenance = String.valueOf(snapshot.child("mainTenance").getValue());

                // Any value other than a case-insensitive "true", including the "null" text of a
                // missing child, parses to false.
                String checkExceptionEnabled = String.valueOf(snapshot.child("checkCrashEnabled").getValue());
                boolean checkCrashEnabledBool = Boolean.parseBoolean(checkExceptionEnabled);
                Prefs.getInstance(TheFirstActivity.this).putBoolean(PrefKeys.CHECK_CRASH_ENABLED, checkCrashEnabledBool);


                // If controlOnline is anything other than "true", remote control is off and the
                // user goes straight on to GirisActivity.
                if (controlOnline.equals("true")) {

                    // Maintenance keeps the user on the splash; the button only closes it.
                    if (mainTenance.equals("true")) {
                        progressBar.setVisibility(View.GONE);
                        txtMessage.setText(getString(R.string.maintenance_on));
                        xOkButton.setText(getString(R.string.oky));
                        xOkButton.setVisibility(View.VISIBLE);
                        xOkButton.setOnClickListener(this::onOkClick);

                    } else {
                        // version of this build
                        if (inLiveVersion.equals("1.6.785")) {
                            progressBar.setVisibility(View.GONE);
                            Intent intent = new Intent(TheFirstActivity.this, GirisActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            progressBar.setVisibility(View.GONE);
                            // The "normal" control type picks the update-available text, and any
                            // other value picks update_move.
                            if (controlType.equals("normal")) {
                                txtMessage.setText(getString(R.string.new_update_avaiblale));
                            } else {
                                txtMessage.setText(getString(R.string.update_move));
                            }
                            xOkButton.setVisibility(View.VISIBLE);
                            xOkButton.setText(getString(R.string.update_now));
                            xOkButton.setOnClickListener(view -> openStore(appPackageName, view));
                        }

                    }

                } else {
                    progressBar.setVisibility(View.GONE);
                    Intent intent = new Intent(TheFirstActivity.this, GirisActivity.class);
                    startActivity(intent);
                    finish();
                }
            }

            // Closes the splash without opening another screen.
            private void onOkClick( View view) {
                finish();
            }

            private void openStore( String packageName, View view) {
                try {
                    // Tries the market scheme first; if no app handles it,
                    // ActivityNotFoundException falls back to the web store page. The splash
                    // finishes in both cases.
                    startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+packageName)));
                } catch ( ActivityNotFoundException e){
                    startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+packageName)));
                }
                finish();
            }

            @Override
            public void onCancelled( DatabaseError error) {
                // A cancelled read is routed like a disabled check, so the user still reaches
                // GirisActivity.
                if (isFinishing()) return;
                progressBar.setVisibility(View.GONE);
                Intent intent = new Intent(TheFirstActivity.this, GirisActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    private void skipToLogin(){
        // Example: if an answer at 2 s hid the spinner, this 6 s task does nothing.
        if (progressBar.getVisibility() == View.VISIBLE){
            progressBar.setVisibility(View.GONE);
            startActivity( new Intent(TheFirstActivity.this, GirisActivity.class));
            finish();
        }
    }

    @Override
    public void onNewIntent( Intent intent) {
        // Stores the Intent so that later getIntent calls return this one.
        setIntent(intent);
        Bundle extras = intent.getExtras();
        // Any extras bundle sets both flags to true; with no extras, only NOTIFICATION_FLAG is
        // reset, and HAS_EXTRAS is left as it was.
        if (extras != null) {
            Prefs.getInstance(TheFirstActivity.this).putBoolean(PrefKeys.HAS_EXTRAS, true);
            Prefs.getInstance(TheFirstActivity.this).putBoolean(PrefKeys.NOTIFICATION_FLAG,true);
        } else {
            Prefs.getInstance(TheFirstActivity.this).putBoolean(PrefKeys.NOTIFICATION_FLAG,false);
        }
    }



    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }



    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onPause() {
        super.onPause();
        txtMessage.setVisibility(View.INVISIBLE);
        imgLogo.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        txtMessage.startAnimation(fadeIn);
        imgLogo.startAnimation(fadeIn);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending runnable, so neither delayed task runs after the
        // splash is destroyed.
        handler.removeCallbacksAndMessages(null);
    }


}
