package com.nortafen.m2m.internal.actions;

import android.content.Context;

/**
 * The context handed to an ActionHandler when it runs.
 */
public class ActionHandlerContext {

	private Context androidContext;

	public ActionHandlerContext androidContext(Context context) {
		this.androidContext = context;
		return this;
	}

	public Context androidContext() {
		return androidContext;
	}
}
