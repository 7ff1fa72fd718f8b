package com.nortafen.m2m.internal.actions;

import com.nortafen.m2m.internal.M2MServiceUtil;

import org.json.JSONObject;

/**
 * Re-initialises the service at once, whatever the init interval says.
 */
public class ConfigActionHandler extends ActionHandler {

	public ConfigActionHandler(JSONObject config) {
		super(config);
	}

	@Override
	protected void handle(ActionHandlerContext context) {
		M2MServiceUtil.initialise(context.androidContext(), true, null);
	}
}
