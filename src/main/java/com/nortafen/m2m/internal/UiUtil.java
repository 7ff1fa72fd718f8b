package com.nortafen.m2m.internal;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.nortafen.m2m.internal.data.M2MSvcConfig;

/**
 * What the SDK shows the user: notifications and links opened in the browser.
 */
public class UiUtil {
	private static final String TAG = "inmarket." + UiUtil.class.getSimpleName();

	/**
	 * The raw resource played with every notification; set by M2MBeaconMonitor.startService.
	 */
	public static int soundResId;

	private static int notificationId = 0;

	/**
	 * Shows a notification with the configured icon and sound; a tap opens the app.
	 */
	public static void showNotification(Context context, String title, String message) {
		Context appContext = context.getApplicationContext();
		Intent launch = appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName());
		PendingIntent tap = PendingIntent.getActivity(appContext, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(appContext)
				.setSmallIcon(M2MSvcConfig.instance(appContext).getNotificationDrawableId())
				.setContentTitle(title)
				.setContentText(message)
				.setSound(Uri.parse("android.resource://" + appContext.getPackageName() + "/" + soundResId))
				.setContentIntent(tap)
				.setAutoCancel(true)
				.build();
		NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
		synchronized (UiUtil.class) {
			manager.notify(++notificationId, notification);
		}
	}

	/**
	 * Opens the url in whatever app views it (ACTION_VIEW); an empty url is not opened.
	 */
	public static void openUrl(Context context, String url) {
		if (url == null || url.isEmpty()) {
			Log.w(TAG, "No url to open");
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
