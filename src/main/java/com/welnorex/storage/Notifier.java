/*
 * Delivers a message in one of two ways. When the app is not in the foreground it posts a
 * status-bar notification. When the app is in the foreground it starts the supplied intent
 * directly, with title and message as extras. isAppInBackground makes the choice: above API 20 it
 * looks for a foreground process listing this package, and on older versions it checks the top
 * activity of the most recent task. The no-argument constructor leaves context null, so
 * showNotification needs the Context constructor.
 */
package com.welnorex.storage;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.welnorex.wificop.R;

import java.util.List;

public class Notifier {

	private String tag = Notifier.class.getSimpleName();
	private Context context;

	public Notifier() {
	}

	public Notifier(Context ctx) {
		this.context = ctx;
	}

	public void showNotification(String title, String message, Intent resultIntent) {
		if (!TextUtils.isEmpty(message)) {

			if (Notifier.isAppInBackground(this.context)) {
				final int icon = R.drawable.ic_launcher;
				// FLAG_CANCEL_CURRENT cancels any pending intent with request code 0 first, so the
				// new intent's extras are used.
				final PendingIntent resultPendingIntent = PendingIntent.getActivity(this.context, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);

				final NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

				final Notification notification;
				notification = new NotificationCompat.Builder(this.context).setSmallIcon(icon).setTicker(title).setWhen(0).setAutoCancel(true).setContentTitle(title).setStyle(inboxStyle)
						.setContentIntent(resultPendingIntent).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
						.setLargeIcon(BitmapFactory.decodeResource(this.context.getResources(), R.drawable.ic_launcher)).setContentText(message).build();

				NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
				// The fixed id 100 makes each new notification replace the previous one.
				notificationManager.notify(100, notification);
			} else {
				// App is in foreground, start activity
				resultIntent.putExtra("title", title);
				resultIntent.putExtra("message", message);
				// NEW_TASK is needed to start an activity from a non-activity context. SINGLE_TOP
				// reuses the activity if it is already on top.
				resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				this.context.startActivity(resultIntent);
			}
		}
	}

	public static boolean isAppInBackground(final Context context) {
		boolean isInBackground = true;
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Above API 20, getRunningTasks no longer reports other apps' tasks, so process importance
		// is used instead.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
			List<RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
			for (RunningAppProcessInfo processInfo : runningProcesses) {
				if (processInfo.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					for (String activeProcess : processInfo.pkgList) {
						if (activeProcess.equals(context.getPackageName())) {
							isInBackground = false;
						}
					}
				}
			}
		} else {
			List<RunningTaskInfo> taskInfo = am.getRunningTasks(1);
			// Assumes at least one running task is returned.
			ComponentName componentInfo = taskInfo.get(0).topActivity;
			if (componentInfo.getPackageName().equals(context.getPackageName())) {
				isInBackground = false;
			}
		}

		return isInBackground;
	}
}
