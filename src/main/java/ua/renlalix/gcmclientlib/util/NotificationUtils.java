/*
 * Builder gathers the title, texts, icons, target activity and JSON. build() saves the row and
 * turns the data into a platform Notification plus an id, and showNotification posts it through
 * NotificationManager. cancel and cancelAll work through the static appContext, which every
 * Builder overwrites. From API 26, build() creates the channel on every call; creating a channel
 * that already exists keeps the user's settings for it.
 */
package ua.renlalix.gcmclientlib.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import ua.renlalix.gcmclientlib.Constants;
import ua.renlalix.gcmclientlib.provider.RestProvider;

/**
 * Shows pushes in the status bar. The Builder saves the push's JSON in RestProvider and uses the
 * row's _id as the notification id; tapping it opens the given activity with that id in
 * Constants.ARG_NOTIFICATION_ID.
 */
public class NotificationUtils {

	/**
	 * One channel for every notification built here, named after the app's label.
	 */
	private static final String CHANNEL_ID = "gcm_notifications";

	/**
	 * The application context of the last Builder. cancel and cancelAll take no context, so before
	 * any Builder in this process they do nothing.
	 */
	private static Context appContext;

	private final Notification notification;
	private final int id;

	private NotificationUtils(Notification notification, int id) {
		this.notification = notification;
		this.id = id;
	}

	public void showNotification() {
		// notify with an id that is already shown replaces that notification. All pushes built
		// without JSON share id 0, so they replace each other.
		getManager(appContext).notify(id, notification);
	}

	public static void cancel(int id) {
		if (appContext != null)
			getManager(appContext).cancel(id);
	}

	public static void cancelAll() {
		if (appContext != null)
			getManager(appContext).cancelAll();
	}

	private static NotificationManager getManager(Context context) {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public static class Builder {
		private Context context;
		private String title;
		private String text;
		private String info;
		private String icon;
		private String largeIcon;
		private Class<?> activity;
		private Bundle options;
		private String json;

		public Builder(Context context, String title, String text) {
			// The application context is used both here and in the static appContext, so no
			// activity is held by either reference.
			this.context = context.getApplicationContext();
			this.title = title;
			this.text = text;
			appContext = this.context;
		}

		/**
		 * The longer text; when set it is shown instead of text.
		 */
		public Builder setInfo(String info) {
			this.info = info;
			return this;
		}

		/**
		 * Name of a drawable for the small icon; a missing one falls back to Constants.IC_LAUNCHER.
		 */
		public Builder setIcon(String icon) {
			this.icon = icon;
			return this;
		}

		/**
		 * Name of a drawable for the large icon; a missing one shows none.
		 */
		public Builder setLargeIcon(String largeIcon) {
			this.largeIcon = largeIcon;
			return this;
		}

		/**
		 * Activity opened by a tap; options, when not null, go along as Constants.ARG_OPTIONS.
		 */
		public Builder setActivity(Class<?> activity, Bundle options) {
			this.activity = activity;
			this.options = options;
			return this;
		}

		public Builder saveNotification(String json) {
			this.json = json;
			return this;
		}

		/**
		 * Inserts the saved JSON into RestProvider here, so the notification id is the new row's
		 * _id (0 when nothing was saved).
		 */
		@SuppressWarnings("deprecation")
		public NotificationUtils build() {
			int id = 0;
			if (json != null) {
				ContentValues values = new ContentValues();
				values.put(RestProvider.JSON, json);
				Uri row = context.getContentResolver().insert(RestProvider.getContentUri(RestProvider.CONTENT_PATH), values);
				// parseId reads the number in the last path segment of the returned uri, for
				// example 5 from a uri ending in /5.
				id = (int) ContentUris.parseId(row);
				values.clear();
				// The row's own _id is copied into its NOTIFICATION_ID column, so the stored row
				// can later be matched to the shown notification.
				values.put(RestProvider.NOTIFICATION_ID, id);
				context.getContentResolver().update(RestProvider.getContentUri(RestProvider.CONTENT_PATH), values,
						RestProvider._ID + " = ?", new String[]{String.valueOf(id)});
			}

			Notification.Builder builder;
			if (Build.VERSION.SDK_INT >= 26) {
				NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
						context.getApplicationInfo().loadLabel(context.getPackageManager()),
						NotificationManager.IMPORTANCE_DEFAULT);
				getManager(context).createNotificationChannel(channel);
				builder = new Notification.Builder(context, CHANNEL_ID);
			} else {
				builder = new Notification.Builder(context);
			}

			// Example: an unknown icon name gives 0, so Constants.IC_LAUNCHER is tried next, then
			// the app's own icon from its ApplicationInfo.
			int iconId = getDrawableId(icon);
			if (iconId == 0)
				iconId = getDrawableId(Constants.IC_LAUNCHER);
			if (iconId == 0)
				iconId = context.getApplicationInfo().icon;
			// setAutoCancel removes the notification from the status bar once it is tapped.
			builder.setSmallIcon(iconId)
					.setContentTitle(title)
					.setContentText(TextUtils.isEmpty(info) ? text : info)
					.setAutoCancel(true);

			int largeIconId = getDrawableId(largeIcon);
			if (largeIconId != 0) {
				Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), largeIconId);
				// decodeResource returns null for drawables it cannot decode into a bitmap, such
				// as XML drawables, so those show no large icon.
				if (bitmap != null)
					builder.setLargeIcon(bitmap);
			}

			if (activity != null) {
				Intent intent = new Intent(context, activity);
				intent.putExtra(Constants.ARG_NOTIFICATION_ID, id);
				if (options != null)
					intent.putExtra(Constants.ARG_OPTIONS, options);
				// NEW_TASK is required because the activity is started from outside any activity.
				// CLEAR_TOP closes the activities above an existing instance of the target instead
				// of stacking a new one.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// The id as request code keeps one PendingIntent, with its own extras, per push.
				int flags = PendingIntent.FLAG_UPDATE_CURRENT
						| (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
				// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the
				// same request code. FLAG_IMMUTABLE exists only from API 23, and from API 31 a
				// mutability flag is required.
				builder.setContentIntent(PendingIntent.getActivity(context, id, intent, flags));
			}

			// getNotification is the older name of build(), which keeps this call available below
			// API 16.
			return new NotificationUtils(builder.getNotification(), id);
		}

		private int getDrawableId(String name) {
			if (TextUtils.isEmpty(name))
				return 0;
			// getIdentifier returns 0 when no drawable has that name, and the callers above use 0
			// to pick a fallback.
			return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
		}
	}
}
