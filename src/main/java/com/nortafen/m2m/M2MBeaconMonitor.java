package com.nortafen.m2m;

import android.content.Context;
import android.content.Intent;

import com.nortafen.geofencing.locations.LocationFixService;
import com.nortafen.m2m.internal.M2MServiceUtil;
import com.nortafen.m2m.internal.M2MWebViewActivity;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.UiUtil;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.data.M2mConstants;

import java.util.HashMap;

/**
 * Entry Point to start and stop the M2M service
 */

public final class M2MBeaconMonitor {
    private static String TAG = "inmarket." + M2MBeaconMonitor.class.getSimpleName();

    private M2MBeaconMonitor() {
    }

    /**
     * setContext
     *
     * @param inContext - Application context. This should be set before calling startService.
     */
    public static void setContext(Context inContext) {
        M2mConstants.setLogLevels();
        // Only the application context is stored. setContext must run before any method that calls
        // getContext, or those methods throw.
        Context ctx = inContext.getApplicationContext();
        State.singleton().setContext(ctx);
    }

    /**
     * startService
     *
     * @param pubId      - the publisher id string required to identify the publisher
     * @param svcCallback - a service callback to obtain initialization failures.
     * @return - always returns true
     */
    public static boolean startService(String pubId, M2MServiceCallback svcCallback) {
        Context ctx = getContext();
        M2MSvcConfig m2mConfig = M2MSvcConfig.instance(ctx);
        // The publisher id is committed before initialise so the service reads the new value.
        m2mConfig.setPublisherId(pubId);
        m2mConfig.commit(getContext());

        // Resource ids from this module are handed to internal classes before the service starts
        // using them.
        M2MWebViewActivity.slideUpId = R.anim.slide_up;
        M2MWebViewActivity.slideDownId = R.anim.slide_down;
        M2MWebViewActivity.close8Id = R.drawable.close_8;
        UiUtil.soundResId = R.raw.two;
        M2MServiceUtil.initialise(ctx, false, svcCallback);

        // True is returned whatever initialise does. Initialisation failures are reported only
        // through svcCallback.
        return true;
    }

    /**
     * Re-initialises the service
     *
     * @param svcCallback A service callback to obtain initialization failures.
     */
    public static void updateService(M2MServiceCallback svcCallback) {
        Context ctx = getContext();
        // Same call as startService but with true as the second argument, and the publisher id and
        // resource ids are left as they are.
        M2MServiceUtil.initialise(ctx, true, svcCallback);
    }

    /**
     * setPublisherTitle
     *
     * @param inTitle - Title of the publisher notification
     */
    public static void setPublisherTitle(String inTitle) {
        State.singleton().setPublisherNotifyTitle(inTitle);
    }

    /**
     * setPublisherMessage
     *
     * @param inMessage - Message of the publisher notification
     */
    public static void setPublisherMessage(String inMessage) {
        State.singleton().setPublisherNotify(inMessage);
    }

    /**
     * setPublisherUrl
     *
     * @param inUrl - Publisher link URL
     */
    public static void setPublisherUrl(String inUrl) {
        State.singleton().setPublisherLink(inUrl);
    }

    /**
     * setTagKeywords
     *
     * @param inKeywords  - generic metadata type of keywords for classifying users
     */
    public static void setTagKeywords(HashMap<String, String> inKeywords){
        State.singleton().setM2mKeywords(inKeywords);
    }

    /**
     * getTagKeywords
     */
    public static HashMap<String, String> getTagKeywords(){
        return State.singleton().getM2mKeywords();
    }

    /**
     * setPublisherUserId
     *
     * @param inPublisherUserId PublisherUserId to maintain its own unique identification of the user
     */
    public static void setPublisherUserId(String inPublisherUserId) {

        M2MSvcConfig m2mConfig = M2MSvcConfig.instance(getContext());
        m2mConfig.setPublisherUserId(inPublisherUserId);
        m2mConfig.commit(getContext());
    }

    /**
     * setNotificationDrawableId
     *
     * @param appIconId Id of the notification drawable
     */
    public static void setNotificationDrawableId(int appIconId) {

        M2MSvcConfig m2mConfig = M2MSvcConfig.instance(getContext());
        m2mConfig.setNotificationDrawableId(appIconId);
        m2mConfig.commit(getContext());
    }

    /**
     * onForeground
     */
    public static void onForeground() {

        M2MServiceUtil.onForeground(getContext());
    }

    /**
     * onBackground
     */
    public static void onBackground() {

        Context ctx = getContext();
        // The foreground flag is cleared before updateServiceState is called.
        State.singleton().setForeground(false);
        M2MServiceUtil.updateServiceState(ctx.getApplicationContext());
    }

    /**
     * setOptInForGeofencing
     *
     * @param inOn to start/stop geofencing service
     */
    public static void setOptInForGeofencing(boolean inOn) {
        Context ctx = getContext();
        M2MSvcConfig m2mConfig = M2MSvcConfig.instance(ctx);
        // The opt-in is committed before the location service is started or stopped, so the stored
        // value matches on both branches.
        m2mConfig.setOptInForGeofencing(inOn);
        m2mConfig.commit(getContext());

        if (inOn) {
            LocationFixService.startService(ctx);
        } else {
            LocationFixService.stopService();
        }
    }

    /**
     * setOptInForPush
     *
     * @param inOn to opt in/out of push
     */
    public static void setOptInForPush(boolean inOn) {
        M2MSvcConfig m2mConfig = M2MSvcConfig.instance(getContext());
        m2mConfig.setOptInForPush(inOn);
        m2mConfig.commit(getContext());
    }

    /**
     * setDemoMode
     *
     * @param inOn to set demo mode on/off
     */
    public static void setDemoMode(boolean inOn) {
        M2MSvcConfig m2mConfig = M2MSvcConfig.instance(getContext());
        m2mConfig.setDemoModeOn(inOn);
        m2mConfig.commit(getContext());
    }

    /**
     * setPushToken
     *
     * @param inToken - the push token
     */
    public static void setPushToken(Context ctx, String inToken) {
        State.singleton().setPushToken(ctx, inToken);
    }

    /**
     * handlePushMessage - Passes the push message on to the M2M service.
     *
     * @param context - Broadcast context
     * @param intent  - Associated broadcast intent
     * @return - Always returns true
     */
    public static boolean handlePushMessage(Context context, Intent intent) {
        M2MServiceUtil.handlePushMessage(context, intent);
        return true;
    }

    /**
     * getConfig
     *
     * @return - the M2M configuration data structure
     */
    public static M2MConfig getConfig() {
        return M2MSvcConfig.instance(getContext());
    }

    private static Context getContext() {
        Context rv = State.singleton().getContext();
        if (null == rv) {
            // Every method that reads the context through here fails with this exception until
            // setContext has been called.
            throw new RuntimeException("M2MBeaconMonitor.setContext() must be called first.");
        } // End if()
        return rv;
    }
} // End class M2MBeaconMonitor
