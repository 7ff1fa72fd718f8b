/*
 * Shows a notification whose title and text come from the publisher values kept in State, not from
 * its own JSON config, and it checks no opt-in first.
 */
package com.nortafen.m2m.internal.actions;

import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.UiUtil;

import org.json.JSONObject;

/**
 * Shows the publisher's title and message (M2MBeaconMonitor.setPublisherTitle/Message) as a
 * notification.
 */
public class PublisherPushActionHandler extends ActionHandler {

	public PublisherPushActionHandler(JSONObject config) {
		super(config);
	}

	@Override
	protected void handle(ActionHandlerContext context) {
		UiUtil.showNotification(context.androidContext(), State.singleton().getPublisherNotifyTitle(),
				State.singleton().getPublisherNotify());
	}
}
