package uz.istiqbol.nvr

import android.content.SharedPreferences

import org.json.JSONArray

/**
 * A device's list of servers, kept in SharedPreferences.
 * Also stores each server's last viewed URL.
 */
class ServerStore(private val prefs: SharedPreferences) {

    /**
     * If the stored text or any entry fails to parse, the whole list reads as empty.
     */
    fun all(): List<Server> = runCatching {
        val a = JSONArray(prefs.getString("servers", "[]"))
        List(a.length()) { Server.fromJson(a.getJSONObject(it)) }
    }.getOrElse { emptyList() }

    fun get(id: String): Server? = all().firstOrNull { it.id == id }

    /**
     * Add or update. An existing id is replaced only when the key also matches;
     * the stored last URL is kept. `null` means the id is already stored with
     * a different key.
     */
    fun upsert(s: Server): Server? {
        val list = all().toMutableList()
        val i = list.indexOfFirst { it.id == s.id }
        // A key mismatch returns before saving, so nothing is written.
        if (i >= 0 && list[i].key != s.key) return null
        // The incoming lastUrl is ignored on update.
        val merged = if (i >= 0) s.copy(lastUrl = list[i].lastUrl) else s
        if (i >= 0) list[i] = merged else list.add(merged)
        save(list)
        return merged
    }

    fun setLastUrl(id: String, url: String) =
        save(all().map { if (it.id == id) it.copy(lastUrl = url) else it })

    /** Removes the server and every "kv:<id>:" entry belonging to it. */
    fun remove(id: String) {
        save(all().filterNot { it.id == id })
        prefs.edit().apply {
            // The trailing colon keeps removing id "a" from touching "kv:ab:" entries.
            prefs.all.keys.filter { it.startsWith("kv:$id:") }.forEach { remove(it) }
        }.apply()
    }

    private fun save(list: List<Server>) {
        prefs.edit().putString("servers", JSONArray(list.map(Server::toJson)).toString()).apply()
    }
}
