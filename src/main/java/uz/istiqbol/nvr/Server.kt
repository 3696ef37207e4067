package uz.istiqbol.nvr

import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject

// A server: id, name, pinned Ed25519 public key (base64url), URLs and last used URL ("" when none).
data class Server(val id: String, val name: String, val key: String, val urls: List<String>, val lastUrl: String = "") {

    fun toJson(): JSONObject = JSONObject().put("id", id).put("name", name).put("key", key)
        .put("urls", JSONArray(urls)).put("lastUrl", lastUrl)

    companion object {
        // Throws on an entry without id, key or urls.
        fun fromJson(o: JSONObject): Server {
            val urls = o.getJSONArray("urls")
            return Server(o.getString("id"), o.optString("name"), o.getString("key"),
                List(urls.length()) { urls.getString(it) }, o.optString("lastUrl"))
        }

        // URL-safe base64, padding optional; null where the text does not decode.
        fun decodeKey(text: String): ByteArray? = runCatching { Base64.decode(text, Base64.URL_SAFE) }.getOrNull()
    }
}
