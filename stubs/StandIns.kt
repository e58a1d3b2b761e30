// Starts the stand-ins of this folder (the activation service and the Xtream Codes panel) on free
// loopback ports, from stubs/data.json, and points the app at them through its two settings.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONObject

class StandIns(dir: File = File("stubs")) {
    private val data = JSONObject(File(dir, "data.json").readText())
    val panel = XtreamPanelStub(data, dir)
    val activation = ActivationStub(data, panel.url)

    init {
        System.setProperty("iptv.api_url", "${activation.url}/activate/")
        System.setProperty("iptv.users_count_url", "${activation.url}/users_count")
    }

    fun stop() {
        System.clearProperty("iptv.api_url")
        System.clearProperty("iptv.users_count_url")
        activation.server.stop(0)
        panel.server.stop(0)
    }
}

internal fun loopbackServer(): HttpServer =
    HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).also { it.start() }

internal fun HttpServer.url() = "http://${address.address.hostAddress}:${address.port}"

/** Sends status, type and body; a HEAD request gets the headers alone. */
internal fun HttpExchange.respond(status: Int, body: ByteArray, type: String = "application/json") {
    responseHeaders.set("Content-Type", type)
    if (requestMethod == "HEAD") {
        sendResponseHeaders(status, -1)
    } else {
        sendResponseHeaders(status, body.size.toLong())
        responseBody.write(body)
    }
    close()
}

internal fun HttpExchange.respond(status: Int, body: String, type: String = "application/json") =
    respond(status, body.toByteArray(), type)

internal fun HttpExchange.query(): Map<String, String> =
    requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
        java.net.URLDecoder.decode(it.substringBefore('='), "UTF-8") to java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }
