package com.nortafen.m2m.internal.actions;

import org.json.JSONObject;

// SHELL (issue 3)
public class ConfigActionHandler extends ActionHandler {
	public ConfigActionHandler(JSONObject config) {
		super(config);
	}

	@Override
	protected void handle(ActionHandlerContext context) {
	}
}
