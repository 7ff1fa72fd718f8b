package com.nortafen.m2m.internal.actions;

import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.UiUtil;

import java.util.Collections;

import org.json.JSONObject;

/**
 * Opens the advertiser's deep link: at once when the app is in the foreground, else at the next
 * onForeground.
 */
public class AdDeepLinkActionHandler extends ActionHandler {

	public AdDeepLinkActionHandler(JSONObject config) {
		super(config);
	}

	/**
	 * The "url" of the config; empty when it has none.
	 */
	public String getUrl() {
		return config.optString("url");
	}

	@Override
	protected void handle(ActionHandlerContext context) {
		if (State.singleton().isForeground()) {
			UiUtil.openUrl(context.androidContext(), getUrl());
		} else {
			State.singleton().addDeferredActionHandlers(Collections.<ActionHandler>singletonList(this));
		}
	}
}
