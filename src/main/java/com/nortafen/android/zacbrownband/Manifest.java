/*
 * Holds the push messaging permission string C2D_MESSAGE as a constant.
 */
package com.nortafen.android.zacbrownband;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.checkpoints.app.permission.C2D_MESSAGE";
    }
}
