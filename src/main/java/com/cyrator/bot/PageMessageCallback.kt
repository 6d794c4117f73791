/*
 * Forwards a page message to the activity only while this channel's first port is still the
 * activity's native port and the view shows the app's index page.
 */
package com.cyrator.bot

import android.webkit.WebMessage
import android.webkit.WebMessagePort
import android.webkit.WebView

internal class PageMessageCallback(
    private val activity: MainActivity,
    private val channel: Array<WebMessagePort>,
    private val view: WebView,
) : WebMessagePort.WebMessageCallback() {
    override fun onMessage(port: WebMessagePort, message: WebMessage) {
        if (activity.nativePort === channel[0] && view.url == "${activity.appOrigin}/assets/www/index.html") {
            activity.receiveNativeMessage(message.data ?: "", channel[0])
        }
    }
}
