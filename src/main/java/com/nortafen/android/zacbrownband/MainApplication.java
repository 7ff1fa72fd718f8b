/*
 * Application subclass with no members, so it keeps the platform's default behaviour.
 */
package com.nortafen.android.zacbrownband;

import android.app.Application;

public class MainApplication extends Application
{

}
