/*
 * Handles push SDK callbacks: it passes the registration id to PushNotifications, hides rich,
 * deeplinked or rejected notifications, and when a notification is opened it starts
 * PushNotifications' intent if the extras still pass accepts.
 */
package com.cyrator.bot

import android.content.Context
import cn.jpush.android.api.NotificationMessage
import cn.jpush.android.service.JPushMessageReceiver
import org.json.JSONException
import org.json.JSONObject

class CyratorPushReceiver : JPushMessageReceiver() {
    override fun onRegister(context: Context, registrationId: String) {
        PushNotifications.registered(context, registrationId)
    }

    override fun isNeedShowNotification(context: Context, message: NotificationMessage, source: String?): Boolean {
        // Rich pushes and any notification with a non-blank deeplink are never shown.
        if (message.isRichPush || !message.deeplink.isNullOrBlank()) return false
        val extras = try {
            // Missing extras parse as an empty object, and malformed JSON hides the notification.
            JSONObject(message.notificationExtras ?: "{}")
        } catch (_: JSONException) {
            return false
        }
        return PushNotifications.accepts(context, extras)
    }

    override fun onNotifyMessageOpened(context: Context, message: NotificationMessage) {
        // When a notification is opened, malformed extras do nothing; a missing title falls back
        // to "Cyrator Bot" and missing content to an empty string.
        val extras = try {
            JSONObject(message.notificationExtras ?: "{}")
        } catch (_: JSONException) {
            return
        }
        if (PushNotifications.accepts(context, extras)) {
            context.startActivity(PushNotifications.openedIntent(context, message.notificationTitle ?: "Cyrator Bot", message.notificationContent ?: ""))
        }
    }
}
