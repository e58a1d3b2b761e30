// Stand-in for the activation (sign-in) service, which turns an activation code into the Xtream
// Codes account behind it. GET /activate/<code> answers the account of a known code of data.json
// with its usage stats, or a 4xx with {"message": ...}; GET /users_count answers how many distinct
// codes have been used, as text.
package stubs

import java.time.Instant
import org.json.JSONObject

class ActivationStub(private val data: JSONObject, private val panelUrl: String) {
    val server = loopbackServer()
    val url = server.url()
    private val users = mutableMapOf<String, MutableList<String>>()
    private val lastUse = mutableMapOf<String, String>()

    init {
        server.createContext("/activate/") { exchange ->
            val code = exchange.requestURI.path.removePrefix("/activate/")
            val account = data.getJSONObject("codes").optJSONObject(code)
            when {
                code.isBlank() -> exchange.respond(400, JSONObject().put("message", "Enter an activation code").toString())
                account == null -> exchange.respond(404, JSONObject().put("message", "Unknown activation code").toString())
                else -> {
                    val uses = users.getOrPut(code) { mutableListOf() }
                    uses += exchange.remoteAddress.address.hostAddress
                    lastUse[code] = Instant.now().toString()
                    val stats = JSONObject().put("total_uses", uses.size).put("unique_users", uses.distinct().size)
                        .put("last_use", lastUse[code])
                    exchange.respond(200, JSONObject().put("server", panelUrl)
                        .put("username", account.getString("username")).put("password", account.getString("password"))
                        .put("expire_date", account.getString("expire_date")).put("stats", stats).toString())
                }
            }
        }
        server.createContext("/users_count") { it.respond(200, users.size.toString(), "text/plain") }
    }
}
