/*
 * Deletes the saved login locally before revoking server sessions, and returns one error message
 * for each revoke request that failed; an empty list means every request succeeded or got 401.
 */
package com.cyrator.bot

import java.io.File
import java.io.IOException

fun logoutSavedAccount(
    accountFile: File,
    clearCurrentAccount: () -> Unit,
    revokeRequests: List<() -> Unit>,
): List<String> {
    // A failed delete throws before the account is cleared or the server is contacted.
    if (accountFile.exists() && !accountFile.delete()) {
        throw IOException("无法清除本机登录信息，请重试；作品仍保留")
    }
    clearCurrentAccount()
    return revokeRequests.mapNotNull { request ->
        try {
            request()
            null
        } catch (failure: PlatformRequestException) {
            // A 401 means the session is already gone on the server.
            if (failure.status == 401) {
                null
            } else {
                failure.message ?: "服务器会话撤销失败（HTTP ${failure.status}）"
            }
        } catch (failure: IOException) {
            failure.message ?: "无法连接服务器撤销会话"
        }
    }
}
