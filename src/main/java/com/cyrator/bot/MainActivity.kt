/*
 * Hosts the bundled web page in a WebView and answers the JSON requests the page posts over a
 * message port. Asset URLs under the app origin are served from the APK. Each time index.html
 * finishes loading, a new channel is made: one end gets the callback and the other is posted to
 * the page. receiveNativeMessage runs each request on a pool thread, answer dispatches it by
 * action, and the reply goes back on the same port with the request's id. The signed-in account
 * lives both in account.json and in a field that account.save and account.logout update together.
 */
package com.cyrator.bot

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.webkit.WebMessage
import android.webkit.WebMessagePort
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.URLConnection
import java.util.concurrent.Executors

/** The signed-in account, saved by MainActivity and read by the push filter. */
fun accountFile(context: Context) = File(context.filesDir, "account.json")

class MainActivity : Activity() {
    // Also the target origin of the port message, so the port is delivered only to a page loaded
    // from this origin.
    val appOrigin = "https://appassets.androidplatform.net"
    private val indexUrl = "$appOrigin/assets/www/index.html"

    @Volatile var nativePort: WebMessagePort? = null

    // Requests run in parallel, so update.status answers while update.download runs.
    private val worker = Executors.newCachedThreadPool()
    private lateinit var updates: AppUpdates
    private val worksFile get() = File(filesDir, "works.json")

    // Null when account.json was absent at start, and again after logout; written from pool
    // threads, hence @Volatile.
    @Volatile private var account: JSONObject? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        updates = AppUpdates(this)
        account = accountFile(this).takeIf { it.exists() }?.let { JSONObject(it.readText()) }
        val view = WebView(this)
        view.settings.javaScriptEnabled = true
        view.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                val path = request.url.toString().removePrefix("$appOrigin/assets/")
                // removePrefix returns the string unchanged when the prefix is absent, so equality
                // means a URL outside the assets, which is left to WebView; e.g.
                // .../assets/www/index.html becomes www/index.html and is served as text/html.
                if (path == request.url.toString()) return null
                return WebResourceResponse(URLConnection.guessContentTypeFromName(path), "UTF-8", assets.open(path))
            }

            override fun onPageFinished(view: WebView, url: String?) {
                // Other pages, such as an external URL, get no port.
                if (url != indexUrl) return
                val channel = view.createWebMessageChannel()
                nativePort = channel[0]
                channel[0].setWebMessageCallback(PageMessageCallback(this@MainActivity, channel, view))
                view.postWebMessage(WebMessage("port", arrayOf(channel[1])), Uri.parse(appOrigin))
            }
        }
        setContentView(view)
        view.loadUrl(indexUrl)
        intent.getStringExtra("title")?.let { title ->
            AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(intent.getStringExtra("content"))
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
    }

    override fun onResume() {
        super.onResume()
        updates.resumePermission()
    }

    fun receiveNativeMessage(data: String, port: WebMessagePort) {
        worker.execute {
            val reply = JSONObject()
            try {
                val request = JSONObject(data)
                // The id is copied before answering, so an error reply still carries it; a request
                // without an id gets a reply without one, since put with null drops the key.
                reply.put("id", request.opt("id"))
                reply.put("result", answer(request))
            } catch (failure: Exception) {
                // Any Exception becomes error text, including a missing action or an unknown one
                // such as 未知操作：nope.
                reply.put("error", failure.message ?: failure.toString())
            }
            port.postMessage(WebMessage(reply.toString()))
        }
    }

    private fun answer(request: JSONObject): JSONObject = when (val action = request.getString("action")) {
        "update.status" -> updates.status()
        "update.check" -> updates.check()
        "update.download" -> updates.download()
        "update.install" -> updates.install()
        "storage.usage" -> JSONObject()
            .put("files", directoryBytes(filesDir))
            .put("cache", directoryBytes(cacheDir))
            .put("limit", WORKSPACE_LIMIT_BYTES)
        "storage.clearCache" -> JSONObject().put("released", clearCacheFiles(cacheDir))
        "works.save" -> {
            // Sized in UTF-8 bytes, not characters: ["作品"] is 10 bytes. The check runs before
            // anything is written.
            val works = request.getString("works").toByteArray()
            requireSaveCapacity(works.size.toLong(), filesDir.usableSpace)
            // Renamed over the old save only once written, so a failed write keeps it.
            val temporary = File(filesDir, "works.json.part")
            temporary.writeBytes(works)
            check(temporary.renameTo(worksFile)) { "作品保存失败，已有保存文件保留" }
            JSONObject()
        }
        "works.load" -> JSONObject().put("works", if (worksFile.exists()) worksFile.readText() else "")
        "account.save" -> {
            val saved = request.getJSONObject("account")
            accountFile(this).writeText(saved.toString())
            account = saved
            JSONObject()
        }
        "account.logout" -> {
            val current = account
            // current is captured so the revokes use this account after the field is cleared; with
            // no account, nothing is sent.
            val revokes = if (current == null) {
                emptyList()
            } else {
                // Both calls use the same token, so the unbind comes before the revoke that ends
                // its session.
                listOf(
                    { postAsAccount(current, "/api/push/unbind", JSONObject().put("registrationId", PushNotifications.registrationId(this))) },
                    { postAsAccount(current, "/api/session/revoke", JSONObject()) },
                )
            }
            // The test expects every revoke to run even after one fails, with one text per failure
            // and an expired session counted as done.
            JSONObject().put("failures", JSONArray(logoutSavedAccount(accountFile(this), { account = null }, revokes)))
        }
        "push.registration" -> JSONObject().put("registrationId", PushNotifications.registrationId(this))
        else -> throw IllegalArgumentException("未知操作：$action")
    }
}
