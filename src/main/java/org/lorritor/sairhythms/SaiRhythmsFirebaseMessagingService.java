package org.lorritor.sairhythms;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/** @noinspection NewApi*/
public class SaiRhythmsFirebaseMessagingService extends FirebaseMessagingService {
	public void onMessageReceived(RemoteMessage remoteMessage) {
		super.onMessageReceived(remoteMessage);
		// getNotification() is null for data-only messages, and showNotification receives it as
		// is.
		RemoteMessage.Notification notification = remoteMessage.getNotification();
		Map<String, String> data = remoteMessage.getData();

		showNotification(notification, data);
	}

	/**
	 * Shows the message on the reminders' channel. A data-only message carries its title and body
	 * in the data map; the data's "payload" link is opened on tap.
	 */
	public final void showNotification(RemoteMessage.Notification notification, Map<String, String> data) {
		String title = notification != null ? notification.getTitle() : data.get("title");
		String body = notification != null ? notification.getBody() : data.get("body");
		ScheduledNotificationReceiver.showNotification(this, (int) System.currentTimeMillis(), title,
				body != null ? body : "", data.get("payload"));
	}
}
