package uz.istiqbol.nvr

import android.net.Uri
import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

// Smart connection routing: given a Server (id + pinned key + URL cache), find a reachable
// URL and PROVE with Ed25519 that it belongs to the right server before trusting it.
object Connector {

    sealed class Result {
        data class Ok(val url: String, val name: String) : Result()
        object Unreachable : Result()
        object WrongKey : Result()
    }

    // Private IPv4 ranges (192.168/16, 10/8, 172.16/12) count as LAN.
    fun isLan(url: String): Boolean {
        val h = Uri.parse(url).host ?: return false
        return h.startsWith("192.168.") || h.startsWith("10.") ||
            Regex("^172\\.(1[6-9]|2\\d|3[01])\\.").containsMatchIn(h)
    }

    fun connect(server: Server): Result {
        val key = Server.decodeKey(server.key) ?: return Result.WrongKey
        val order = listOf(server.lastUrl)
            .filter { it in server.urls }
            .plus(server.urls.sortedBy { !isLan(it) }) // last used URL first, then LAN URLs, then the rest
            .distinct()
        // Parallel probes; return the first URL (in order) that proves itself.
        val pool = Executors.newFixedThreadPool(order.size.coerceAtMost(6))
        try {
            // Futures are read in list order, so a slower earlier URL holds back a faster later
            // one until it finishes or the deadline passes.
            val futures = order.map { url -> pool.submit<Pair<String, Int>> { url to probe(url, server.id, key) } }
            var wrongKey = false
            val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(8)
            for (f in futures) {
                val remaining = deadline - System.nanoTime()
                val (url, code) = runCatching {
                    // A shared 8-second deadline covers all futures. The 1 ns floor still lets a
                    // probe that already finished return its result once time is up. A timeout or
                    // failure yields null and skips that URL.
                    f.get(remaining.coerceAtLeast(1L), TimeUnit.NANOSECONDS)
                }.getOrNull() ?: continue
                when (code) {
                    OK -> return Result.Ok(url, server.name)
                    WRONG -> wrongKey = true
                }
            }
            // WrongKey is returned only when no URL verified and at least one answered with the
            // wrong identity.
            return if (wrongKey) Result.WrongKey else Result.Unreachable
        } finally {
            // Interrupts probes still running after an early return.
            pool.shutdownNow()
        }
    }

    private const val OK = 0
    private const val WRONG = 1   // reachable but different server / bad signature
    private const val DOWN = 2    // unreachable, timeout, old server without identity

    private val random = SecureRandom()

    private fun probe(url: String, id: String, key: ByteArray): Int {
        val nonce = Base64.encodeToString(
            ByteArray(18).also { random.nextBytes(it) },
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        )
        val body = runCatching {
            val c = URL(url.trimEnd('/') + "/api/identity?nonce=" + nonce).openConnection() as HttpURLConnection
            c.connectTimeout = if (isLan(url)) 2500 else 7000
            c.readTimeout = 7000
            try {
                if (c.responseCode == 200) c.inputStream.bufferedReader().readText() else null
            } finally {
                c.disconnect()
            }
        }.getOrNull() ?: return DOWN   // old server (no endpoint) or network error
        // A 200 reply that is not JSON counts as WRONG, not DOWN.
        val o = runCatching { JSONObject(body) }.getOrNull() ?: return WRONG
        val sig = Server.decodeKey(o.optString("signature")) ?: return WRONG
        // Binding the server id and a fresh nonce means a signature captured for another nonce or
        // server fails.
        val msg = "istiqbol-identity:v1:$id:$nonce".toByteArray()
        return if (o.optString("server_id") == id && Ed25519.verify(key, msg, sig)) OK else WRONG
    }
}
