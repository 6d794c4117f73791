// The start: runs MainActivity under Robolectric (the host here) with the stand-in services running,
// completes the page load, sends each request of the JSON array in -Dmessages as the page would, and
// prints each reply.
package com.cyrator.bot.host

import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        println("更新服务：${UpdateService.folder}")
        val page = PageHost()
        val messages = JSONArray(System.getProperty("messages", "[]"))
        for (i in 0 until messages.length()) {
            println(page.send(messages.getJSONObject(i)))
        }
    }
}
