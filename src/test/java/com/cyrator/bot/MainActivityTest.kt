/*
 * Drives MainActivity under Robolectric as its page would, through PageHost, against loopback HTTP
 * services for updates and sign-in. publish writes a release manifest and package into
 * UpdateService.folder, overwriting the previous ones. hostReadsPackagesSignedBy makes the shadow
 * package manager report the signers of the installed app and of the archives at the update paths,
 * which the update code compares. The logout and push tests share one SignInService, whose
 * sessions and bindings show what the app's calls changed.
 */
package com.cyrator.bot

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import android.webkit.WebMessage
import cn.jpush.android.api.NotificationMessage
import com.cyrator.bot.host.PageHost
import com.cyrator.bot.host.SignInService
import com.cyrator.bot.host.UpdateService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.net.ServerSocket
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val packages get() = shadowOf(app.packageManager)
    private val service = SignInService()
    /**
     * Bytes wrap at 256, so index 300 holds 44.
     */
    private val apk = ByteArray(100_000) { it.toByte() }

    private fun publish(versionCode: Int, host: String = "www.updates.example", content: ByteArray = apk) {
        File(UpdateService.folder, "downloads").mkdirs()
        File(UpdateService.folder, "downloads/Cyrator-Bot-Android-1.2.apk").writeBytes(content)
        // The hash is always of apk, not of content, so publishing other bytes serves a file that
        // fails the manifest's hash; %02x prints a signed byte unsigned, so -1 becomes ff.
        val sha256 = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        val url = "https://$host/downloads/Cyrator-Bot-Android-1.2.apk"
        File(UpdateService.folder, "client-release.json").writeText(
            """{"downloads":{"android":{"versionCode":$versionCode,"url":"$url","bytes":${apk.size},"sha256":"$sha256"}}}""",
        )
    }

    private fun signedBy(signer: String) = Shadow.newInstanceOf(SigningInfo::class.java).also { shadowOf(it).setSignatures(arrayOf(Signature(signer))) }

    /** The host's part: the installed app's signers, and the package it reads at each path that verify gives. */
    private fun hostReadsPackagesSignedBy(page: PageHost, signer: String) {
        // The installed app is always signed by a1, and both cache paths report versionCode 22
        // with the given signer, so a1 matches and b2 does not.
        packages.getInternalMutablePackageInfo("com.cyrator.bot").signingInfo = signedBy("a1")
        for (name in listOf("update.part", "cyrator-update.apk")) {
            val archive = PackageInfo().apply { packageName = "com.cyrator.bot"; longVersionCode = 22; signingInfo = signedBy(signer) }
            packages.setPackageArchiveInfo(File(page.activity.cacheDir, "updates/$name").path, archive)
        }
    }

    private fun PageHost.logoutFailures() = result("account.logout").getJSONArray("failures")

    @Test
    fun startAnswersThePageAndDropsStaleMessages() {
        val page = PageHost()
        val index = page.view.url!!
        assertEquals("https://appassets.androidplatform.net/assets/www/index.html", index)
        // An unknown action and a request with no action both come back as errors, not silence.
        assertEquals("未知操作：nope", page.send("nope").getString("error"))
        assertTrue(page.send(JSONObject("{}")).has("error"))
        val replaced = page.port
        page.load()
        // Id 99 goes to the port the reload replaced, and id 98 goes to the current port while the
        // view shows another page; neither may be answered.
        replaced.postMessage(WebMessage("""{"id":99,"action":"storage.usage"}"""))
        page.view.loadUrl("https://example.org/")
        page.port.postMessage(WebMessage("""{"id":98,"action":"storage.usage"}"""))
        page.view.loadUrl(index)
        // 48 MiB, that is 50,331,648 bytes.
        assertEquals(48L * 1024 * 1024, page.result("storage.usage").getLong("limit"))
        assertTrue(replaced.receivedMessages.none { "\"id\":99" in it })
        assertTrue(page.port.receivedMessages.none { "\"id\":98" in it })
    }

    @Test
    fun storageCountsAndClearsTheCache() {
        val page = PageHost()
        File(page.activity.filesDir, "a").writeBytes(ByteArray(300))
        // The cache file sits in a subfolder, so both counting and clearing must reach below the
        // top level.
        File(page.activity.cacheDir, "updates/b").apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(500))
        val usage = page.result("storage.usage")
        assertEquals(300L, usage.getLong("files"))
        assertEquals(500L, usage.getLong("cache"))
        assertEquals(500L, page.result("storage.clearCache").getLong("released"))
        assertEquals(0, page.activity.cacheDir.list()!!.size)
    }

    @Test
    fun worksSaveLoadAndRefuseOverTheLimit() {
        val page = PageHost()
        assertEquals("", page.result("works.load").getString("works"))
        page.send("works.save", "works" to "[\"作品\"]")
        // One ASCII byte over 48 MiB; the refusal must leave the earlier save loadable.
        val tooLarge = page.send("works.save", "works" to "x".repeat(48 * 1024 * 1024 + 1))
        assertTrue(tooLarge.getString("error").startsWith("本机账号作品超过 48MB"))
        assertEquals("[\"作品\"]", page.result("works.load").getString("works"))
    }

    @Test
    fun checkDownloadAndInstall() {
        publish(22)
        val page = PageHost()
        hostReadsPackagesSignedBy(page, "a1")
        // Install permission is denied first, so install opens the unknown-sources settings;
        // allowing it and resuming then opens the installer.
        packages.setCanRequestPackageInstalls(false)
        assertEquals(22, page.result("update.check").getJSONObject("release").getInt("versionCode"))
        page.send("update.download")
        val status = page.result("update.status")
        assertEquals("ready", status.getString("phase"))
        assertEquals(apk.size, status.getInt("received"))
        assertEquals(apk.size, status.getInt("total"))
        page.send("update.install")
        val started = shadowOf(page.activity)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.nextStartedActivity.action)
        packages.setCanRequestPackageInstalls(true)
        page.controller.pause().resume()
        val installer = started.nextStartedActivity
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertTrue(installer.data.toString().startsWith("content://com.cyrator.bot.files/"))
    }

    @Test
    fun refusesStaleForeignAndForgedPackages() {
        val page = PageHost()
        val stale = File(page.activity.cacheDir, "updates/old.apk").apply { parentFile!!.mkdirs() }
        stale.writeText("旧")
        // VersionCode 21 yields no release, and the check also removes the leftover old.apk.
        publish(21)
        assertFalse(page.result("update.check").has("release"))
        assertFalse(stale.exists())
        publish(22)
        page.send("update.check")
        // Refused, so the downloads below still take the stored release, and get altered bytes.
        publish(23, "www.updates.example.org", ByteArray(apk.size))
        assertTrue(page.send("update.check").getString("error").startsWith("更新地址不合法"))
        // In round one, with signer a1, the stored 22 release is fetched as zeros and fails the
        // hash. publish(22) then restores the real bytes, so round two, with signer b2, fails only
        // on the signature; each round leaves phase error and no update.part.
        for ((signer, error) in listOf("a1" to "更新包校验失败，请重新下载", "b2" to "安装包签名与当前应用不一致")) {
            hostReadsPackagesSignedBy(page, signer)
            assertEquals(error, page.send("update.download").getString("error"))
            assertEquals("error", page.result("update.status").getString("phase"))
            assertFalse(File(page.activity.cacheDir, "updates/update.part").exists())
            publish(22)
        }
    }

    @Test
    fun logoutRevokesTheSessionAndForgetsTheAccount() {
        // The device id matches the one signIn binds, so the unbind removes exactly that binding.
        PushNotifications.registered(app, "设备-1")
        val page = PageHost()
        val account = service.signIn("设备-1").put("server", service.address)
        page.send("account.save", "account" to account)
        assertEquals(0, page.logoutFailures().length())
        assertFalse(File(app.filesDir, "account.json").exists())
        assertFalse(service.pushBindings.containsKey("设备-1"))
        assertFalse(service.sessions.containsKey(account.getString("token")))
        // With the current account cleared, a second logout sends nothing to the stopped server.
        service.stop()
        assertEquals(0, page.logoutFailures().length())
    }

    @Test
    fun logoutTakesExpiredSessionsAsDoneAndReportsEachFailure() {
        val page = PageHost()
        // Token 过期 has no live session, so both calls get 401, which logout takes as done.
        page.send("account.save", "account" to JSONObject().put("server", service.address).put("token", "过期").put("binding", "b"))
        assertEquals(0, page.logoutFailures().length())
        // Binding port 0 takes a free port, and closing it leaves nothing listening, so both calls
        // fail to connect and give two failures.
        val closed = ServerSocket(0).use { it.localPort }
        val refused = JSONObject().put("server", service.address.substringBeforeLast(":") + ":$closed").put("token", "t")
        page.send("account.save", "account" to refused)
        assertEquals(2, page.logoutFailures().length())
        var secondRan = false
        // With a nonexistent file and a throwing first revoke, the 500 becomes one text and the
        // second revoke still runs.
        val failures = logoutSavedAccount(File(app.filesDir, "none"), {}, listOf({ throw PlatformRequestException(500, null) }, { secondRan = true }))
        assertEquals(listOf("服务器会话撤销失败（HTTP 500）"), failures)
        assertTrue(secondRan)
    }

    @Test
    fun pushFollowsTheSavedAccount() {
        val receiver = CyratorPushReceiver()
        receiver.onRegister(app, "设备-2")
        val page = PageHost()
        assertEquals("设备-2", page.result("push.registration").getString("registrationId"))
        val account = service.signIn("设备-2").put("server", service.address)
        page.send("account.save", "account" to account)
        val own = JSONObject().put("binding", account.getString("binding")).toString()
        // Asks the receiver whether a notification with these extras, rich flag and deeplink would
        // be displayed.
        fun shown(extras: String?, rich: Boolean = false, deeplink: String? = null) =
            receiver.isNeedShowNotification(app, NotificationMessage("通知", "内容", extras, rich, deeplink), null)
        assertTrue(shown(own))
        assertTrue(shown("""{"publicNotice":true}"""))
        assertFalse(shown("""{"binding":"其他"}"""))
        assertFalse(shown(own, rich = true))
        assertFalse(shown(own, deeplink = "cyrator://works"))
        // Malformed extras are refused rather than thrown.
        assertFalse(shown("{"))
        val message = NotificationMessage("通知", "内容", own)
        receiver.onNotifyMessageOpened(app, message)
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        // Running the activity with the opened intent shows the title and content in a dialog.
        PageHost(opened)
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("通知" to "内容", dialog.title to dialog.message)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        notifications.setNotificationsEnabled(false)
        assertFalse(shown(own))
        notifications.setNotificationsEnabled(true)
        // After logout, even public notices are hidden and opening a message starts no activity.
        page.send("account.logout")
        assertFalse(shown("""{"publicNotice":true}"""))
        receiver.onNotifyMessageOpened(app, message)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun pushServiceIsDeclaredAndStarts() {
        // The manifest must declare the service for the jiguang action and exactly one receiver
        // for RECEIVE_MESSAGE in this package.
        val intent = Intent("cn.jiguang.user.service.action").setPackage(app.packageName)
        assertEquals(CyratorPushService::class.java.name, app.packageManager.resolveService(intent, 0)!!.serviceInfo.name)
        val message = Intent("cn.jpush.android.intent.RECEIVE_MESSAGE").addCategory(app.packageName).setPackage(app.packageName)
        assertEquals(CyratorPushReceiver::class.java.name, app.packageManager.queryBroadcastReceivers(message, 0).single().activityInfo.name)
        // Runs the service through create, start and destroy to show that none of them throws.
        Robolectric.buildService(CyratorPushService::class.java).create().startCommand(0, 1).destroy()
    }
}
