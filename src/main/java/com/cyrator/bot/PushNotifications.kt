/*
 * Stores the push registration id in private preferences, decides from the account in account.json
 * whether a notification may be shown, and builds the intent that opens MainActivity with a
 * notification's title and content. accepts rereads the file on every call, so the decision
 * follows the latest saved or removed account.
 */
package com.cyrator.bot

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import org.json.JSONObject

object PushNotifications {
    private fun preferences(context: Context) = context.getSharedPreferences("push", Context.MODE_PRIVATE)

    fun registered(context: Context, id: String) {
        preferences(context).edit().putString("registrationId", id).apply()
    }

    /**
     * An empty string, never null, when no id was stored.
     */
    fun registrationId(context: Context): String = preferences(context).getString("registrationId", "") ?: ""

    fun accepts(context: Context, extras: JSONObject): Boolean {
        val account = accountFile(context)
        val binding = if (account.exists()) JSONObject(account.readText()).optString("binding") else ""
        return pushRecipientAllowed(
            context.getSystemService(NotificationManager::class.java)!!.areNotificationsEnabled(),
            binding,
            extras.optString("binding"),
            extras.optBoolean("publicNotice"),
        )
    }

    /**
     * NEW_TASK is required to start an activity from a non-activity context such as a receiver.
     */
    fun openedIntent(context: Context, title: String, content: String): Intent =
        Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("title", title)
            .putExtra("content", content)
}
