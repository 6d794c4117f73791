// Stand-in for the platform's sign-in service, on loopback: POST /api/session {"registrationId"} issues
// {"token", "binding"}; /api/push/unbind and /api/session/revoke answer 200 for a live token, else 401.
package com.cyrator.bot.host

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class SignInService {
    /** Live sessions' bindings by token, and the binding each device gets pushes for by registration id. */
    val sessions = ConcurrentHashMap<String, String>()
    val pushBindings = ConcurrentHashMap<String, String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val address = "http://${server.address.hostString}:${server.address.port}"

    init {
        server.createContext("/api/") { exchange ->
            val body = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8).ifEmpty { "{}" })
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val binding = sessions[token ?: ""]
            val (status, answer) = when (exchange.requestURI.path) {
                "/api/session" -> 200 to signIn(body.getString("registrationId"))
                else -> if (binding == null) {
                    401 to JSONObject().put("error", "登录已失效")
                } else {
                    if (exchange.requestURI.path == "/api/push/unbind") pushBindings.remove(body.getString("registrationId"), binding)
                    if (exchange.requestURI.path == "/api/session/revoke") sessions.remove(token)
                    200 to JSONObject()
                }
            }
            val bytes = answer.toString().toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    /** Issues a session, as POST /api/session does. */
    fun signIn(registrationId: String): JSONObject {
        val token = UUID.randomUUID().toString()
        val binding = UUID.randomUUID().toString()
        sessions[token] = binding
        pushBindings[registrationId] = binding
        return JSONObject().put("token", token).put("binding", binding)
    }

    fun stop() = server.stop(0)
}
