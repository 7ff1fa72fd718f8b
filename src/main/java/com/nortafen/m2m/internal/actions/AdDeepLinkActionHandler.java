package com.nortafen.m2m.internal.actions;

import org.json.JSONObject;

// SHELL (issue 3)
public class AdDeepLinkActionHandler extends ActionHandler {
	public AdDeepLinkActionHandler(JSONObject config) {
		super(config);
	}

	public String getUrl() {
		return "";
	}

	@Override
	protected void handle(ActionHandlerContext context) {
	}
}
