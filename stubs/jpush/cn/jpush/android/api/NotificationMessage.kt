// Stand-in for the JPush Android SDK (no registry serves it): the notification fields the app reads.
package cn.jpush.android.api

class NotificationMessage(
    @JvmField var notificationTitle: String? = null,
    @JvmField var notificationContent: String? = null,
    @JvmField var notificationExtras: String? = null,
    @JvmField var isRichPush: Boolean = false,
    @JvmField var deeplink: String? = null,
)
