/*
 * Checks a release record, downloads the package and installs it, in the order check, download,
 * install. check stores a validated record in release, and download and install both require it.
 * download streams the package to a part file with a size cap and a deadline. It then verifies
 * length, SHA-256, package name, version and signers before renaming the file into place. install
 * either opens the system installer or sends the user to the unknown-sources setting, and
 * resumePermission retries once the user returns; status reports the volatile progress fields,
 * which other threads can read.
 */
package com.cyrator.bot

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean

class AppUpdates(private val activity: Activity) {
    private val folder = File(activity.cacheDir, "updates")
    private val apk = File(folder, "cyrator-update.apk")
    /**
     * Set while a download runs; check also returns early while it is set.
     */
    private val downloading = AtomicBoolean()

    /**
     * Takes the values idle, downloading, ready, permission, installer or error.
     */
    @Volatile private var phase = "idle"

    @Volatile private var received = 0L

    @Volatile private var error = ""

    /**
     * Holds only a record that passed validateUpdateRelease; it is not cleared when a later check
     * finds no update.
     */
    @Volatile private var release: JSONObject? = null

    @Volatile
    var awaitingPermission = false
        private set

    /**
     * total is 0 until check has stored a release.
     */
    fun status(): JSONObject = JSONObject()
        .put("phase", phase)
        .put("received", received)
        .put("total", release?.optLong("bytes") ?: 0L)
        .put("error", error)

    fun check(): JSONObject {
        // Once a package is ready or installing, this skips the network, so the stored release
        // cannot change under a verified package.
        if (downloading.get() || phase in setOf("ready", "permission", "installer")) {
            return JSONObject().put("release", release)
        }
        // The timestamp makes each request URL distinct, so no cached copy is returned.
        val connection = connect("https://www.updates.example/client-release.json?check=${System.currentTimeMillis()}")
        val body = try {
            connection.inputStream.use {
                ByteArrayOutputStream().run {
                    val buffer = ByteArray(4096)
                    while (true) {
                        val read = it.read(buffer)
                        if (read < 0) break
                        // Caps the body at 64 KiB: sixteen full 4096-byte reads reach exactly
                        // 65536 and pass, but one more byte throws IllegalArgumentException.
                        require(size() + read <= 64 * 1024) { "版本信息超过大小限制" }
                        write(buffer, 0, read)
                    }
                    toString("UTF-8")
                }
            }
        } finally {
            connection.disconnect()
        }
        // Missing keys throw JSONException; a missing versionCode reads as 0 and takes the cleanup
        // branch.
        val android = JSONObject(body).getJSONObject("downloads").getJSONObject("android")
        val version = android.optLong("versionCode")
        // Not newer than the installed build: drop any stale packages.
        if (version <= 21L) {
            // listFiles gives null when the folder does not exist; any file that cannot be deleted
            // throws IllegalStateException.
            folder.listFiles()?.forEach {
                check(it.delete()) { "旧安装包清理失败：${it.name}" }
            }
            // An object without a release key tells the caller there is no update.
            return JSONObject()
        }
        val url = android.getString("url")
        val bytes = android.getLong("bytes")
        val sha256 = android.getString("sha256")
        // Validation runs before the record is stored, so a rejected record never replaces
        // release.
        validateUpdateRelease(url, bytes, sha256, version)
        release = android
        return JSONObject().put("release", android)
    }

    fun download(): JSONObject {
        // The check sits outside try, so a caller rejected here does not reset the flag held by
        // the running download.
        check(downloading.compareAndSet(false, true)) { "更新包正在下载" }
        // Data goes to a separate part file, so a partial download never overwrites the verified
        // package.
        val temporary = File(folder, "update.part")
        try {
            val android = checkNotNull(release) { "请先检查新版本" }
            phase = "downloading"
            error = ""
            received = 0L
            check(folder.isDirectory || folder.mkdirs()) { "无法创建更新目录" }
            // Requires free space above the release size plus a 32 MiB margin; a 50 MiB package
            // needs more than 82 MiB usable.
            check(folder.usableSpace > android.getLong("bytes") + 32L * 1024L * 1024L) {
                "存储空间不足，请先清理缓存"
            }
            // An overall limit of five minutes, checked between reads; a single stalled read is
            // bounded by the 30-second readTimeout.
            val deadline = System.currentTimeMillis() + 300_000
            val connection = connect(android.getString("url"))
            try {
                connection.inputStream.use { input ->
                    temporary.outputStream().use { output ->
                        val buffer = ByteArray(32 * 1024)
                        while (true) {
                            if (System.currentTimeMillis() >= deadline) {
                                throw IllegalStateException("更新包下载超时，请重试")
                            }
                            val read = input.read(buffer)
                            if (read < 0) break
                            // Stops as soon as the stream grows past the recorded size; a stream
                            // that comes up short is caught by the length check in verify.
                            require(received + read <= android.getLong("bytes")) { "更新包大小超过发布记录" }
                            output.write(buffer, 0, read)
                            // Updated per chunk so status shows progress while the download runs.
                            received += read
                        }
                    }
                }
            } finally {
                connection.disconnect()
            }
            // Only a package that passes every check is renamed to the final name.
            verify(temporary, android)
            if (apk.exists()) {
                check(apk.delete()) { "无法替换旧更新包" }
            }
            check(temporary.renameTo(apk)) { "无法保存更新包" }
            phase = "ready"
            return status()
        } catch (failure: Exception) {
            phase = "error"
            error = failure.message ?: "更新下载失败"
            if (temporary.exists() && !temporary.delete()) {
                error += "；临时文件未清理，可在设置中清理缓存"
            }
            throw failure
        } finally {
            downloading.set(false)
        }
    }

    fun install(): JSONObject {
        // The stored file is verified again on each call, so install fails if it no longer matches
        // the release.
        val android = checkNotNull(release) { "请重新检查更新" }
        verify(apk, android)
        // Without install permission, the settings screen opens and the flag lets resumePermission
        // retry on return.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            phase = "permission"
            awaitingPermission = true
            activity.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")),
            )
        } else {
            awaitingPermission = false
            // The authority must match a FileProvider declared for the app, or getUriForFile
            // throws IllegalArgumentException.
            val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.files", apk)
            activity.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
            )
            phase = "installer"
        }
        return status()
    }

    /**
     * The flag is cleared first, so repeated calls do nothing. If permission is still missing, the
     * phase stays permission. Errors from install are stored for status instead of being thrown.
     */
    fun resumePermission() {
        if (!awaitingPermission) return
        awaitingPermission = false
        if (activity.packageManager.canRequestPackageInstalls()) {
            try {
                install()
            } catch (failure: Exception) {
                phase = "error"
                error = failure.message ?: "无法打开安装程序"
            }
        }
    }

    private fun verify(file: File, expected: JSONObject) {
        // The cheap length check runs before the file is hashed.
        require(file.isFile && file.length() == expected.getLong("bytes")) { "更新包下载不完整，请重新下载" }
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(32 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Produces 64 lowercase hex characters, the same form validateUpdateRelease requires.
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        require(actual == expected.getString("sha256")) { "更新包校验失败，请重新下载" }
        val flags = PackageManager.GET_SIGNING_CERTIFICATES
        val archive = checkNotNull(activity.packageManager.getPackageArchiveInfo(file.absolutePath, flags)) {
            "安装包格式无效"
        }
        val current = activity.packageManager.getPackageInfo(activity.packageName, flags)
        // The package must have the same name, exactly the advertised version, and a version above
        // the installed one.
        require(
            archive.packageName == activity.packageName &&
                archive.longVersionCode == expected.getLong("versionCode") &&
                archive.longVersionCode > current.longVersionCode,
        ) { "安装包名称或版本不匹配" }
        // Signers are compared as sets, so order does not matter; a null signingInfo throws
        // NullPointerException.
        val currentSignature = current.signingInfo!!.apkContentsSigners.map { it.toCharsString() }.toSet()
        val archiveSignature = archive.signingInfo!!.apkContentsSigners.map { it.toCharsString() }.toSet()
        require(archiveSignature == currentSignature) { "安装包签名与当前应用不一致" }
    }

    private fun connect(address: String): HttpURLConnection {
        val connection = URL(address).openConnection() as HttpURLConnection
        // With redirects off, any 3xx fails the status check below.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        connection.useCaches = false
        try {
            // Reading responseCode performs the request; on any failure the connection is closed
            // before rethrowing.
            check(connection.responseCode == HttpURLConnection.HTTP_OK) {
                "更新服务返回 HTTP ${connection.responseCode}，请稍后重试"
            }
            return connection
        } catch (failure: Exception) {
            connection.disconnect()
            throw failure
        }
    }
}

/**
 * Throws IllegalArgumentException when any field of the release record is unacceptable.
 */
fun validateUpdateRelease(url: String, bytes: Long, sha256: String, versionCode: Long) {
    val uri = URI(url)
    // matches tests the whole path, so a name such as Cyrator-Bot-Android-1.2-beta.apk is
    // rejected.
    val apkPath = Regex("/downloads/Cyrator-Bot-Android-[0-9.]+\\.apk")
    // Only https on the fixed host and default port, with no credentials, query or fragment. The
    // path must look like /downloads/Cyrator-Bot-Android-1.2.apk.
    val official = uri.scheme == "https" &&
        uri.host == "www.updates.example" &&
        uri.port == -1 &&
        uri.userInfo == null &&
        uri.query == null &&
        uri.fragment == null &&
        uri.path.matches(apkPath)
    require(official) { "更新地址不合法：$url" }
    // Accepts sizes from 1 byte to 100 MiB, exactly 64 lowercase hex digits and a positive
    // version.
    require(bytes in 1..100L * 1024L * 1024L && sha256.matches(Regex("[a-f0-9]{64}")) && versionCode > 0) {
        "更新信息不完整：大小=$bytes，版本号=$versionCode"
    }
}
