package com.nortafen.m2m.internal.actions;

import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.UiUtil;

import java.util.Collections;

import org.json.JSONObject;

/**
 * Opens the publisher's link (M2MBeaconMonitor.setPublisherUrl): at once when the app is in the
 * foreground, else at the next onForeground.
 */
public class PublisherLinkActionHandler extends ActionHandler {

	public PublisherLinkActionHandler(JSONObject config) {
		super(config);
	}

	@Override
	protected void handle(ActionHandlerContext context) {
		if (State.singleton().isForeground()) {
			UiUtil.openUrl(context.androidContext(), State.singleton().getPublisherLink());
		} else {
			State.singleton().addDeferredActionHandlers(Collections.<ActionHandler>singletonList(this));
		}
	}
}
