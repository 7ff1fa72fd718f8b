/*
 * Chooses the "foreground" or "background" entry of its config by the app's state when it runs,
 * builds handlers from it and waits for them on this thread. A missing entry does nothing; build
 * and wait failures are only logged.
 */
package com.nortafen.m2m.internal.actions;

import com.nortafen.m2m.internal.ExecutorUtil;
import com.nortafen.m2m.internal.Log;
import com.nortafen.m2m.internal.State;

import org.json.JSONObject;

/**
 * Runs the handlers of its "foreground" or "background" entry, chosen by whether the app is in
 * the foreground now.
 */
public class StrategyActionHandler extends ActionHandler {

	private static String TAG = StrategyActionHandler.class.getSimpleName();

	public StrategyActionHandler(JSONObject config) {
		super(config);
	}

	@Override
	protected void handle(ActionHandlerContext context) {
		// E.g. running in the background with only a "foreground" entry gives null, so nothing
		// runs.
		Object strategy = config.opt(State.singleton().isForeground() ? "foreground" : "background");
		if (strategy == null) {
			return;
		}
		try {
			ExecutorUtil.executeActionHandlersSynchronous(context, ActionHandler.Type.factory(strategy));
		} catch (InterruptedException ie) {
			Log.e(TAG, "InterruptedException waiting for the strategy's ActionHandler objects to finish", ie);
		} catch (ActionHandlerFactoryException afe) {
			Log.e(TAG, "ActionHandlerFactoryException", afe);
		}
	}
}
