package com.garrivik.download;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.garrivik.medicalcircle.ys.R;

/**
 * The one status-bar notification of a background download (the app update). init once at
 * start; then showProgress while the file downloads, showFinish when it ends, or cancel.
 */
public class BackgroundNotification {
	private static final String CHANNEL_ID = "download";
	private static final int NOTIFICATION_ID = 1;

	private static Context context;
	private static NotificationManager manager;

	public static void init(Context ctx) {
		context = ctx.getApplicationContext();
		manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Android 8.0 and later shows no notification without a channel.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.download_channel), NotificationManager.IMPORTANCE_LOW);
			manager.createNotificationChannel(channel);
		}
	}

	/**
	 * Shows or updates the progress bar; progress is a percentage 0..100.
	 */
	public static void showProgress(String title, int progress) {
		if (manager == null) {
			return;
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(title)
				.setContentText(progress + "%")
				.setProgress(100, progress, false)
				.setOngoing(true)
				.setOnlyAlertOnce(true);
		manager.notify(NOTIFICATION_ID, builder.build());
	}

	/**
	 * Replaces the progress bar with a closing text, e.g. download finished or failed.
	 */
	public static void showFinish(String title, String text) {
		if (manager == null) {
			return;
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(title)
				.setContentText(text)
				.setAutoCancel(true);
		manager.notify(NOTIFICATION_ID, builder.build());
	}

	public static void cancel() {
		if (manager != null) {
			manager.cancel(NOTIFICATION_ID);
		}
	}
}
