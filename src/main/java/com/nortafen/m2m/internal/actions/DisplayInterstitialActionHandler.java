/*
 * Decides whether an interstitial is still live by comparing its timestamp, expiration and
 * expire_dtime with the current epoch seconds. A live ad stores its "dismissed" handlers in State
 * as deferred, launches the web view activity with the URL and sends one impression task per
 * tracking pixel. An expired ad is not shown, and its "dismissed" handlers run at once, with this
 * method waiting for them to finish.
 */
package com.nortafen.m2m.internal.actions;

import com.nortafen.m2m.internal.ExecutorUtil;
import com.nortafen.m2m.internal.Log;
import com.nortafen.m2m.internal.M2MWebViewActivity;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.network.ImpressionTrackingNetTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays an interstitial meant to persist throughout the application lifecycle.
 * The interstitial is removed via. User input or via. expiration (Not Yet Imp.).
 *
 */
public class DisplayInterstitialActionHandler extends ActionHandler {
	
	private static String TAG = DisplayInterstitialActionHandler.class.getSimpleName();
	
	public DisplayInterstitialActionHandler(JSONObject config) {
		super(config);
	}

	@Override
	protected void handle(ActionHandlerContext context) {
		// handle "dismissed"
		Object dismissed = config.opt("dismissed");
		
		// handle url
		String url = config.optString("url");
		
		// handle timestamp and expiration		
		long timestamp = config.optLong("timestamp");
		// Missing timestamp and expiration both read as 0, so their sum is 0 and the ad counts as
		// expired.
		long expiration = config.optLong("expiration");
		long currentTime = System.currentTimeMillis()/1000;
		// -1, the default when the key is absent, means no absolute expiry time applies.
		long expireDTime = config.optLong("expire_dtime",-1);
		List<String> trackingPixels = new ArrayList<String>();
		
		if(config.has("tracking_pixels")){
			// If reading the array fails, pixels read before the failure are kept.
			try {
				JSONArray arr = config.getJSONArray("tracking_pixels");
				for (int i=0; i<arr.length(); i++) {
					trackingPixels.add(arr.getString(i));
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		
		boolean hasAdExpired = expireDTime != -1 && expireDTime <= currentTime;

		// Example: timestamp 1000 and expiration 300 give 1300; at now 1200 the ad is live. If
		// expire_dtime were 1150, then 1150 <= 1200 marks it expired despite the sum.
		if(!hasAdExpired && timestamp + expiration > currentTime) {
			// The ad has not expired
			
			if(dismissed != null) {
				try {
					// The "dismissed" handlers are only added to State's deferred list here, not
					// run.
					State.singleton().addDeferredActionHandlers(ActionHandler.Type.factory(dismissed));
				} catch (ActionHandlerFactoryException afe) {
					Log.e(TAG, "ActionHandlerFactoryException", afe);
				}
			}
			
			// Start the interstitial Activity
			M2MWebViewActivity.launch(context.androidContext(), url);
			
			// Each pixel gets its own task with zero delay.
			if(trackingPixels.size() > 0){
				for(String pixel : trackingPixels){
					ImpressionTrackingNetTask.Request request = new ImpressionTrackingNetTask.Request(context.androidContext(), pixel);
					ImpressionTrackingNetTask task = new ImpressionTrackingNetTask(request);
					ExecutorUtil.executeTask(task, 0);
				}				
			}
		} else {
			if(dismissed != null) {
				try {
					// Runs the "dismissed" handlers at once and waits for them, since no
					// interstitial is shown in this case.
					ExecutorUtil.executeActionHandlersSynchronous(context, ActionHandler.Type.factory(dismissed));
				} catch (InterruptedException ie) {
					Log.e(TAG, "InterruptedException waiting \"dismissed\" ActionHandler objects to finish", ie);
				} catch (ActionHandlerFactoryException te) {
					Log.e(TAG, "ActionHandlerFactoryException", te);
				}
			}
		}		
	}
}
