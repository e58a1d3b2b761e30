// Stand-in for an Xtream Codes panel serving the accounts and content of data.json:
// player_api.php (categories, streams by category, series info) for valid credentials, and
// GET/HEAD /live|movie|series/<user>/<pass>/<id>.<ext> with a small MPEG-TS sample (an .m3u8 is a
// playlist of it) for known ids; /icon.png is every stream's icon.
package stubs

import com.sun.net.httpserver.HttpContext
import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves a fixed JSON data set from a loopback HTTP server and logs each request before routing
 * it. A media path is checked first against the accounts under codes (403), then against the ids
 * of its kind (404), so every known id gets the same sample bytes or a one-segment playlist. API
 * answers copy each object before adding stream_type and icon fields, so the handler never changes
 * data. A given category_id filters the stream lists.
 */
class XtreamPanelStub(private val data: JSONObject, dir: File) {
    val server = loopbackServer()
    val url = server.url()
    /** "METHOD path" of every request, oldest first. */
    val requests = CopyOnWriteArrayList<String>()
    private val sample = File(dir, "sample.ts").readBytes()
    private val icon = File(dir, "icon.png").readBytes()
    private val streamRoute = Regex("/(live|movie|series)/([^/]+)/([^/]+)/(\\d+)\\.(\\w+)")

    /** Every path's context; a test may add a filter that holds an answer back. */
    val context: HttpContext = server.createContext("/") { exchange ->
        requests += "${exchange.requestMethod} ${exchange.requestURI.path}"
        val path = exchange.requestURI.path
        val stream = streamRoute.matchEntire(path)
        when {
            path == "/player_api.php" -> api(exchange)
            path == "/icon.png" -> exchange.respond(200, icon, "image/png")
            stream == null -> exchange.respond(404, "not found", "text/plain")
            else -> {
                val (kind, user, pass, id, ext) = stream.destructured
                when {
                    !validAccount(user, pass) -> exchange.respond(403, "forbidden", "text/plain")
                    id !in streamIds(kind) -> exchange.respond(404, "no such stream", "text/plain")
                    ext == "m3u8" -> exchange.respond(200, "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n" +
                        "#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:1.0,\n$id.ts\n#EXT-X-ENDLIST\n", "application/vnd.apple.mpegurl")
                    else -> exchange.respond(200, sample, "video/mp2t")
                }
            }
        }
    }

    private fun validAccount(user: String?, pass: String?): Boolean {
        val codes = data.getJSONObject("codes")
        return codes.keys().asSequence().map { codes.getJSONObject(it) }
            .any { it.getString("username") == user && it.getString("password") == pass }
    }

    private fun streamIds(kind: String): Set<String> = when (kind) {
        "live" -> list("live_streams").map { it.getInt("stream_id").toString() }
        "movie" -> list("vod_streams").map { it.getInt("stream_id").toString() }
        else -> data.getJSONObject("series_info").let { all ->
            all.keys().asSequence().flatMap { id ->
                val episodes = all.getJSONObject(id).getJSONObject("episodes")
                episodes.keys().asSequence().flatMap { season -> objects(episodes.getJSONArray(season)) }
            }.map { it.getString("id") }.toList()
        }
    }.toSet()

    private fun api(exchange: HttpExchange) {
        val query = exchange.query()
        if (!validAccount(query["username"], query["password"])) {
            return exchange.respond(401, """{"user_info":{"auth":0}}""")
        }
        val category = query["category_id"]
        fun streams(name: String, type: String, iconField: String) = JSONArray(
            list(name).filter { category == null || it.getString("category_id") == category }
                .map { JSONObject(it.toString()).put("stream_type", type).put(iconField, "$url/icon.png") }
        ).toString()
        when (query["action"]) {
            "get_live_categories" -> exchange.respond(200, data.getJSONArray("live_categories").toString())
            "get_vod_categories" -> exchange.respond(200, data.getJSONArray("vod_categories").toString())
            "get_series_categories" -> exchange.respond(200, data.getJSONArray("series_categories").toString())
            "get_live_streams" -> exchange.respond(200, streams("live_streams", "live", "stream_icon"))
            "get_vod_streams" -> exchange.respond(200, streams("vod_streams", "movie", "stream_icon"))
            "get_series" -> exchange.respond(200, streams("series", "series", "cover"))
            "get_series_info" -> {
                val info = data.getJSONObject("series_info").optJSONObject(query["series_id"].orEmpty())
                    ?: return exchange.respond(404, "{}")
                val answer = JSONObject(info.toString())
                answer.getJSONObject("info").put("cover", "$url/icon.png")
                exchange.respond(200, answer.toString())
            }
            else -> exchange.respond(400, """{"error":"unknown action"}""")
        }
    }

    private fun list(name: String) = objects(data.getJSONArray(name)).toList()

    private fun objects(array: JSONArray) = (0 until array.length()).asSequence().map { array.getJSONObject(it) }
}
