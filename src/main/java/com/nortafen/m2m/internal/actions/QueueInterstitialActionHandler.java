package com.nortafen.m2m.internal.actions;

import com.nortafen.m2m.internal.State;

import org.json.JSONObject;

/**
 * Queues an interstitial of this config in State; the next onForeground shows it.
 */
public class QueueInterstitialActionHandler extends ActionHandler {

	public QueueInterstitialActionHandler(JSONObject config) {
		super(config);
	}

	@Override
	protected void handle(ActionHandlerContext context) {
		State.singleton().setInterstitialActionHandler(new DisplayInterstitialActionHandler(config));
	}
}
