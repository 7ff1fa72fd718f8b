package com.nortafen.m2m.internal.actions;

import org.json.JSONException;

/**
 * Thrown when ActionHandler objects cannot be built from their JSON configuration.
 */
public class ActionHandlerFactoryException extends JSONException {

	public ActionHandlerFactoryException(String message) {
		super(message);
	}

	public ActionHandlerFactoryException(Throwable cause) {
		super(cause);
	}
}
