/*
 * Keeps a list of saved servers from ServerStore, adds one from JSON typed into the field, and
 * opens a chosen server in the WebView. Connecting runs Connector on a worker thread, then posts
 * the result to the UI thread, which saves the URL that answered, sets the title and loads that
 * URL. List rows are looked up by index into store.all(), so show() must rebuild the adapter after
 * each change to keep rows and store in the same order.
 */
package uz.istiqbol.nvr

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import android.widget.*
import org.json.JSONObject

// The app's start: the saved servers, a field to add one by its JSON, and the connected server's view.
class MainActivity : Activity() {

    /**
     * Not private: MainActivityTest reads it to check what was saved.
     */
    val store by lazy { ServerStore(getSharedPreferences("nvr", MODE_PRIVATE)) }
    private val list by lazy { ListView(this) }
    private val web by lazy { WebView(this) }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        val field = EditText(this)
        val add = Button(this).apply { text = "Add" }
        add.setOnClickListener {
            // Bad JSON or an entry missing id, key or urls becomes null here instead of a throw.
            val s = runCatching { Server.fromJson(JSONObject(field.text.toString())) }.getOrNull()
            when {
                s == null -> toast("Not a server")
                // A null result means the id is already pinned to a different key; the saved key
                // stays.
                store.upsert(s) == null -> toast("${s.id} is saved with another key")
                else -> show()
            }
        }
        // Tap connects; a long press removes.
        list.setOnItemClickListener { _, _, i, _ -> connect(store.all()[i]) }
        // Returning true marks the long press as handled.
        list.setOnItemLongClickListener { _, _, i, _ -> store.remove(store.all()[i].id); show(); true }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(field)
            addView(add)
            addView(list)
            // Zero height with weight 1 gives the WebView all the height left below the list.
            addView(web, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        show()
    }

    private fun show() {
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, store.all().map { it.name })
    }

    // Connector blocks, so it runs off the main thread.
    private fun connect(s: Server) = Thread {
        val r = Connector.connect(s)
        runOnUiThread {
            when (r) {
                is Connector.Result.Ok -> {
                    // MainActivityTest checks that this becomes the saved lastUrl.
                    store.setLastUrl(s.id, r.url)
                    title = r.name
                    web.loadUrl(r.url)
                }
                Connector.Result.WrongKey -> toast("${s.name}: wrong identity")
                Connector.Result.Unreachable -> toast("${s.name}: unreachable")
            }
        }
    }.start()

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}
