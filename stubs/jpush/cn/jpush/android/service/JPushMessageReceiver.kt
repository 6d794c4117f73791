// Stand-in for the JPush Android SDK (no registry serves it): the receiver whose callbacks the push service calls.
package cn.jpush.android.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import cn.jpush.android.api.NotificationMessage

abstract class JPushMessageReceiver : BroadcastReceiver() {
    /**
     * Empty, so broadcasts never reach the callbacks, unlike JPush's dispatching receiver.
     */
    override fun onReceive(context: Context, intent: Intent) {}

    open fun onRegister(context: Context, registrationId: String) {}

    open fun isNeedShowNotification(context: Context, message: NotificationMessage, source: String?): Boolean = true

    open fun onNotifyMessageOpened(context: Context, message: NotificationMessage) {}
}
