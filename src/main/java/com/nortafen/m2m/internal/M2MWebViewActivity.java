/*
 * Shows a url in a full-screen WebView with a close button pinned to the top right corner.
 * launch() passes the url as an intent extra, onCreate() builds the views and loads that url, and
 * the button's click finishes the activity and then runs the deferred action handlers on an
 * executor thread. The slide animations and the close icon come from the static resource ids,
 * which must be set before launch; while they are 0, no animation is requested and no icon
 * resource is set.
 */
package com.nortafen.m2m.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;

/**
 * Shows an interstitial url full screen with a close button; closing it runs the deferred action
 * handlers.
 */
public class M2MWebViewActivity extends Activity {
	private static final String TAG = "inmarket." + M2MWebViewActivity.class.getSimpleName();
	private static final String EXTRA_URL = "url";

	/**
	 * Resource ids of the host app, set by M2MBeaconMonitor.startService.
	 */
	public static int slideUpId;
	public static int slideDownId;
	public static int close8Id;

	public static void launch(Context context, String url) {
		Intent intent = new Intent(context, M2MWebViewActivity.class);
		intent.putExtra(EXTRA_URL, url);
		// Callers may pass a non-Activity context such as a service or the application, and
		// Android refuses to start an activity from those without NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The 0 exit animation leaves the screen underneath still while this one slides up.
		overridePendingTransition(slideUpId, 0);

		FrameLayout root = new FrameLayout(this);
		WebView webView = new WebView(this);
		// A plain WebViewClient keeps links that the page follows inside this WebView instead of
		// handing them to another app.
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		root.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		ImageButton close = new ImageButton(this);
		close.setImageResource(close8Id);
		// Color 0 is fully transparent, so only the icon is drawn over the page.
		close.setBackgroundColor(0);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		// Added after the WebView, so the FrameLayout draws it on top of the page.
		root.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		setContentView(root);

		webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
	}

	/**
	 * Slides the page out and runs the handlers deferred while it was shown, off the main thread.
	 */
	private void close() {
		finish();
		overridePendingTransition(0, slideDownId);
		// The activity is finishing, so the task holds the application context, which outlives it.
		final Context context = getApplicationContext();
		ExecutorUtil.executeTask(new Runnable() {

			@Override
			public void run() {
				try {
					// Blocks the executor thread, not the UI thread, until the deferred handlers
					// are done.
					ExecutorUtil.executeDeferredActionHandlersSynchronous(context);
				} catch (final InterruptedException ex) {
					Log.e(TAG, "InterruptedException waiting for \"deferred\" ActionHandler objects to execute.", ex);
				}
			}

		});
	}
}
