package com.nortafen.m2m.internal.actions;

import org.json.JSONObject;

// SHELL (issue 3)
public class PublisherPushActionHandler extends ActionHandler {
	public PublisherPushActionHandler(JSONObject config) {
		super(config);
	}

	@Override
	protected void handle(ActionHandlerContext context) {
	}
}
