// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: Google's push servers can't be
// reached from this host. A plain Service; a push is delivered by calling onMessageReceived with a
// RemoteMessage holding the data map.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
