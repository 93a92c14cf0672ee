// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging): Google's servers are out of
// reach here. The host delivers a message by calling onMessageReceived on the started service.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    /** The app's subclass handles the message; the base class has nothing to do with it. */
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
