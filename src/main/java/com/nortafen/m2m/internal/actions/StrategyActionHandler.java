package com.nortafen.m2m.internal.actions;

import org.json.JSONObject;

// SHELL (issue 3)
public class StrategyActionHandler extends ActionHandler {
	public StrategyActionHandler(JSONObject config) {
		super(config);
	}

	@Override
	protected void handle(ActionHandlerContext context) {
	}
}
