// Stand-in for the ad exchange and the DSP, servers that can't be had here: a loopback HTTP
// server that answers OpenRTB bid requests with one bid at the impression's floor.
package bidserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bids on imp[0] at its bidfloor, or answers 204 (no bid) when that floor is above maxPrice.
 */
class BidServer(private val maxPrice: Double) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The last request body received. */
    @Volatile
    var lastBody: String? = null
        private set

    val url: String
        get() = "http://" + server.address.address.hostAddress + ":" + server.address.port + "/bid"

    init {
        server.createContext("/bid") { exchange -> exchange.use { answer(it) } }
        server.start()
    }

    private fun answer(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().decodeToString()
        lastBody = body
        val request = JSONObject(body)
        val imp = request.getJSONArray("imp").getJSONObject(0)
        val price = imp.optDouble("bidfloor", 0.0)
        if (price > maxPrice) {
            exchange.sendResponseHeaders(204, -1)
            return
        }
        val size = imp.optJSONObject("banner") ?: imp.optJSONObject("video")
        val bid = JSONObject()
            .put("id", UUID.randomUUID().toString())
            .put("impid", imp.getString("id"))
            .put("price", price)
            .put("crid", "creative-" + imp.getString("tagid"))
            .put("adm", "<div data-price=\"\${AUCTION_PRICE}\">Test ad</div>")
            .put("lurl", url + "/loss?reason=\${AUCTION_LOSS}")
        if (size != null && size.has("w")) {
            bid.put("w", size.getInt("w")).put("h", size.getInt("h"))
        }
        val response = JSONObject()
            .put("id", request.getString("id"))
            .put("cur", "USD")
            .put("seatbid", JSONArray().put(JSONObject().put("bid", JSONArray().put(bid))))
        val bytes = response.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    override fun close() {
        server.stop(0)
    }
}
