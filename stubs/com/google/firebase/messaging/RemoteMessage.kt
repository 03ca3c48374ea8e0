// Stand-in for Firebase Messaging's RemoteMessage, which no registry here serves. Own code: a
// message carries only its data payload.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>)
