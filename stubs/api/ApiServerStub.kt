// Stand-in for the API server behind https://tv.example/api/..., which can't be had here: a small
// local HTTP server that answers the two calls data/DeviceRepository makes from the device table
// in devices.json beside it. The tests and the start command point the app at it by setting the
// system property crosslogtv.api to its url.
package apistub

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

class ApiServerStub(dataFile: File = File("stubs/api/devices.json")) {
    private val devices = JsonParser.parseString(dataFile.readText()).asJsonArray.map { it.asJsonObject }

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/validate-key") { answer(it, validateKey(query(it))) }
        createContext("/api/lookup/devices") { exchange ->
            val list = JsonArray()
            // Device's fields only: the keys, types and playlists stay on the server.
            devices.forEach { list.add(it.deepCopy().apply { remove("key"); remove("device_type"); remove("playlist") }) }
            answer(exchange, 200 to list)
        }
        start()
    }

    val url = "http://127.0.0.1:${server.address.port}"

    fun stop() = server.stop(0)

    private fun validateKey(query: Map<String, String>): Pair<Int, JsonElement> {
        val key = query["key"]
        if (key.isNullOrBlank() || query["mac"].isNullOrBlank()) return 400 to error("Both key and mac are required")
        val device = devices.find { it["key"].asString == key } ?: return 404 to error("Unknown device key")
        return 200 to JsonObject().apply { listOf("token", "name", "device_type", "playlist").forEach { add(it, device[it]) } }
    }

    private fun error(text: String) = JsonObject().apply { addProperty("error", text) }

    private fun query(exchange: HttpExchange): Map<String, String> =
        (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }.associate {
            val (name, value) = it.split("=", limit = 2)
            URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }

    private fun answer(exchange: HttpExchange, reply: Pair<Int, JsonElement>) {
        val body = reply.second.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(reply.first, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
