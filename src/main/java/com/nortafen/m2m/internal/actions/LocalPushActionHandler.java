package com.nortafen.m2m.internal.actions;

import com.nortafen.m2m.internal.UiUtil;
import com.nortafen.m2m.internal.data.M2MSvcConfig;

import org.json.JSONObject;

/**
 * Shows the config's "title" and "message" as a notification, when the user has opted in for push.
 */
public class LocalPushActionHandler extends ActionHandler {

	public LocalPushActionHandler(JSONObject config) {
		super(config);
	}

	@Override
	protected void handle(ActionHandlerContext context) {
		if (M2MSvcConfig.instance(context.androidContext()).isOptedInForPush()) {
			UiUtil.showNotification(context.androidContext(), config.optString("title"), config.optString("message"));
		}
	}
}
