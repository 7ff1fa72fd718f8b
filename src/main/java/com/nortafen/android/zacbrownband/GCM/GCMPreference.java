package com.nortafen.android.zacbrownband.GCM;

import android.content.Context;
import android.content.SharedPreferences;

public class GCMPreference
{
    private static final String PREFERENCE_NAME = "zbb";

    private static final String PROPERTY_REG_ID = "GCMregId";

    /**
     * Gets the stored registration id for application on GCM service.
     *
     * @return registration id, or empty string if none is stored.
     */
    public static String getRegistrationId(Context context)
    {
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return prefs.getString(PROPERTY_REG_ID, "");
    }

    /**
     * Sets the current registration id for application on GCM service.
     *
     * @param registrationId String representation of the user's GCM registration id
     */
    public static void setRegistrationId(Context context, String registrationId)
    {
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, registrationId);
        editor.commit();
    }
}
