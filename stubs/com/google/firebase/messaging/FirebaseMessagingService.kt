// Stand-in for Firebase Messaging's FirebaseMessagingService, which no registry here serves. Own
// code: a plain Service whose two callbacks the host (or a test) calls with a new token or message.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
