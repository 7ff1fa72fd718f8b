/*
 * Sends an advertiser decision request built from the SDK config and State. The request carries
 * the instance id and signature, flags for whether a publisher link or publisher notification is
 * set, the ad-notify setting and, when available, the stored keywords as JSON. The network task is
 * scheduled after the delay read from the config.
 */
package com.nortafen.m2m.internal.actions;

import com.nortafen.m2m.internal.ExecutorUtil;
import com.nortafen.m2m.internal.Log;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.network.AdvertiserDecisionNetTask;

import org.json.JSONObject;

public class DecisionActionHandler extends ActionHandler {
			
	private static String TAG = DecisionActionHandler.class.getSimpleName();
	
	public DecisionActionHandler(JSONObject config) {
		super(config);
	}

	@Override
	protected void handle(ActionHandlerContext context) {
		
		// optLong gives 0 when "delay" is missing.
		long delay = config.optLong("delay");
		
		M2MSvcConfig m2mConfig = M2MSvcConfig.instance(context.androidContext());
		AdvertiserDecisionNetTask.Request request = new AdvertiserDecisionNetTask.Request(context.androidContext());
		request.instanceId = m2mConfig.getInstanceId();
		request.instanceIdSignature = m2mConfig.getInstanceIdSignature();
		// True for any non-null link, including an empty string; the same holds for the publisher
		// notification flag below.
		request.publisherLink =  State.singleton().getPublisherLink() != null;
		request.publisherPush =  State.singleton().getPublisherNotify() != null;
		request.advertiserPush = State.singleton().isAdNotify();
        // Each getM2mKeywords call rereads preferences. When no context is set, the result is null
        // and no keywords are sent; an empty stored map is sent as "{}".
        if(State.singleton().getM2mKeywords()!=null) {
            try {
                JSONObject jsonObject = new JSONObject(State.singleton().getM2mKeywords());
                String jsonKeyWordsString = jsonObject.toString();
                request.jsonKeyWords = jsonKeyWordsString;
                Log.d(TAG, "json for keyowrds is " + jsonKeyWordsString);
            }
            catch (Exception e){
                Log.e(TAG, "Exception", e);
            }
        }
		AdvertiserDecisionNetTask task = new AdvertiserDecisionNetTask(request);
        // The delay from the config is passed on, narrowed to int.
        ExecutorUtil.executeTask(task, (int)delay);
	}

}
