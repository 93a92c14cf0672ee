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

	public final void showNotification(RemoteMessage.Notification notification, Map<String, String> data) {
	}
}
