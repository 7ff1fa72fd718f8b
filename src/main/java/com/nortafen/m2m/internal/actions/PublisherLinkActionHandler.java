package com.nortafen.m2m.internal.actions;

import org.json.JSONObject;

// SHELL (issue 3)
public class PublisherLinkActionHandler extends ActionHandler {
	public PublisherLinkActionHandler(JSONObject config) {
		super(config);
	}

	@Override
	protected void handle(ActionHandlerContext context) {
	}
}
