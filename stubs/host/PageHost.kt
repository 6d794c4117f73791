// Stand-in for the Android host and the page: starts MainActivity from the manifest's launcher entry, completes
// the page load as the WebView would, and sends requests on the posted port as index.html does.
package com.cyrator.bot.host

import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebMessage
import android.webkit.WebView
import com.cyrator.bot.MainActivity
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboWebMessagePort

class PageHost(
    intent: Intent = RuntimeEnvironment.getApplication().let {
        it.packageManager.getLaunchIntentForPackage(it.packageName)!!
    },
) {
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    val activity: MainActivity get() = controller.get()
    val view = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    lateinit var port: RoboWebMessagePort
    private var next = 0

    init {
        load()
    }

    /** Completes the load of the view's page; the page then holds the port the activity posted. */
    fun load() {
        shadowOf(view).webViewClient.onPageFinished(view, view.url)
        port = shadowOf(view).createdPorts.last()[1]
    }

    fun send(request: JSONObject): JSONObject {
        val id = ++next
        port.postMessage(WebMessage(request.put("id", id).toString()))
        val deadline = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < deadline) {
            port.receivedMessages.map(::JSONObject).firstOrNull { it.optInt("id") == id }?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("页面未收到回复：$request")
    }

    fun send(action: String, vararg fields: Pair<String, Any>): JSONObject =
        send(JSONObject(fields.toMap()).put("action", action))

    fun result(action: String, vararg fields: Pair<String, Any>): JSONObject = send(action, *fields).getJSONObject("result")
}
