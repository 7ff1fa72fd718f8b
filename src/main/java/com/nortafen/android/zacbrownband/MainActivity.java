/*
 * Hosts one WebView that loads a fixed start page, with home, back and forward buttons above it
 * and a splash image over it. onResume disables all three buttons and reloads the start page, and
 * MyWebViewClient.onPageFinished enables them again from the view's history. onCreate also starts
 * KeepAliveService and registers for push messages in the background, but only when GCMPreference
 * holds no id yet. The static isActive flag tracks resume and pause, so reInitM2MSDK can tell the
 * beacon monitor whether this activity is in the foreground.
 */
package com.nortafen.android.zacbrownband;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.nortafen.android.zacbrownband.GCM.GCMPreference;
import com.nortafen.m2m.M2MBeaconMonitor;

public class MainActivity extends Activity {

    /**
     * Used twice in reInitM2MSDK: as the publisher user id and as the key passed to startService.
     */
    public static final String INMARKET_PUBLISHER_ID = "YOUR_INMARKET_PUBLISHER_ID";

    /**
     * Start page, loaded at creation, on every resume and by the home button.
     */
    public static final String ZBBURL = "http://app.host.example/web/index.php?device=a";

    private final static String TAG = MainActivity.class.getSimpleName();
    private static final int SPLASH_TIMEOUT = 3000;
    /**
     * Static so the static reInitM2MSDK can read it; true only between onResume and onPause.
     */
    private static boolean isActive = false;
    /**
     * Static, so the splash delay runs once per process; a later onCreate hides the image at once.
     */
    private static boolean isSplashScreenShown = false;
    private WebView myWebView;
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    private ImageButton homeButton;
    private Button backButton;
    private Button forwardButton;

    private ImageView splashImage;

    private GoogleCloudMessaging gcm;

    public MainActivity() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;

        // All three start disabled here; onPageFinished switches on back and forward when the
        // reloaded page has history, and home if either is on.
        if (homeButton != null)
            homeButton.setEnabled(false);

        if (backButton != null)
            backButton.setEnabled(false);

        if (forwardButton != null)
            forwardButton.setEnabled(false);

        reloadWebView();

    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
    }

    private void reloadWebView() {
        if (myWebView != null)
            myWebView.loadUrl(ZBBURL);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Assigns the three button fields; onPageFinished uses homeButton without a null check, so
        // this has to run before any page loads.
        showActionBar();

        myWebView = findViewById(R.id.webView);
        if (myWebView != null) {
            // The client keeps link clicks inside this view and updates the button states after
            // each page.
            myWebView.setWebViewClient(new MyWebViewClient());
            myWebView.getSettings().setJavaScriptEnabled(true);
            myWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

            myWebView.loadUrl(ZBBURL);
        }

        splashImage = findViewById(R.id.splashImage);
        if (splashImage != null) {
            if (!isSplashScreenShown) {
                // The flag is set only when the runnable fires, so an activity recreated within
                // 3000 ms runs the full delay again.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isSplashScreenShown = true;
                        splashImage.setVisibility(View.INVISIBLE);
                    }
                }, SPLASH_TIMEOUT);
            } else
                splashImage.setVisibility(View.INVISIBLE);
        }


        startService(new Intent(this, KeepAliveService.class));

        // Register with GCM only if no registration id is stored yet
        gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
        final String regid = GCMPreference.getRegistrationId(getApplicationContext());
        // Empty is GCMPreference's default when nothing is stored, so this is the first run or a
        // retry; a failed registration stores nothing and is tried again at the next onCreate.
        if (regid.isEmpty()) {
            registerGCM();
        } else {
            Log.i(TAG, "registration Id is already stored");
        }
    }

    /**
     * Registers for Push Notifications (GCM) in the background.
     */
    private void registerGCM() {

        // register is a blocking network call, so it runs off the main thread; it relies on gcm,
        // which onCreate assigns just before calling this.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    String regid = gcm.register(SENDER_ID);

                    Log.i(TAG, "registration Id received");
                    // The token goes to the beacon monitor first; if either step throws, the id is
                    // not saved.
                    M2MBeaconMonitor.setPushToken(MainActivity.this, regid);
                    GCMPreference.setRegistrationId(getApplicationContext(), regid);
                } catch (Exception ex) {
                    // Registration errors are ignored
                }
                return null;
            }
        }.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    /**
     * With no forward history, the press disables the button instead of navigating; the next
     * onPageFinished can enable it again.
     */
    private void forwardButtonPressed() {
        if (myWebView != null) {
            if (myWebView.canGoForward()) {
                myWebView.goForward();
            } else if (forwardButton != null) {
                forwardButton.setEnabled(false);
            }
        }
    }

    private void backButtonPressed() {
        if (myWebView != null) {
            if (myWebView.canGoBack()) {
                myWebView.goBack();
            }
            else if (backButton != null) {
                backButton.setEnabled(false);
            }
        }
    }

    private void homeButtonPressed() {
        reloadWebView();
    }

    private void showActionBar() {
        homeButton = findViewById(R.id.home);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                homeButtonPressed();
            }
        });

        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backButtonPressed();
            }
        });

        forwardButton = findViewById(R.id.forward);
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forwardButtonPressed();
            }
        });
    }

    private class MyWebViewClient extends WebViewClient {

        public MyWebViewClient() {
            super();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            boolean enableHomeButton = false;
            // This method only enables buttons, and disabling happens elsewhere; a page that
            // finishes with no history in either direction also disables home.
            if (view.canGoBack() && backButton != null) {
                enableHomeButton = true;
                backButton.setEnabled(true);
            }

            if (view.canGoForward() && forwardButton != null) {
                enableHomeButton = true;
                forwardButton.setEnabled(true);
            }

            homeButton.setEnabled(enableHomeButton);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Loading the url here and returning true keeps every link in this WebView rather than
            // passing it to another app.
            view.loadUrl(url);

            return true;
        }
    }

    /**
     * Static and given any Context; it passes the application context on, then reports foreground
     * or background from isActive, which reflects only this activity.
     */
    public static void reInitM2MSDK(Context context) {

        M2MBeaconMonitor.setContext(context.getApplicationContext());

        M2MBeaconMonitor.setPublisherUserId(INMARKET_PUBLISHER_ID);

        M2MBeaconMonitor.startService(INMARKET_PUBLISHER_ID, null);

        M2MBeaconMonitor.setNotificationDrawableId(R.drawable.notification_icon);

        context.getSharedPreferences("prefs", Context.MODE_PRIVATE);

        if (isActive)
            M2MBeaconMonitor.onForeground();
        else
            M2MBeaconMonitor.onBackground();
    }
}
