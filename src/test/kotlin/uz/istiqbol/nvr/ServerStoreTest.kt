/*
 * Checks ServerStore against real SharedPreferences: upsert keeps lastUrl and the pinned key,
 * remove deletes only the given id's own "kv:" entries, and a stored list holding any bad entry
 * reads as empty.
 */
package uz.istiqbol.nvr

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ServerStoreTest {
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("test", android.content.Context.MODE_PRIVATE)
    private val store = ServerStore(prefs)
    private val a = Server("a", "Home", "k1", listOf("http://h"))

    @Test fun addUpdateAndKeyMismatch() {
        store.upsert(a)
        store.setLastUrl("a", "http://h")
        val kept = a.copy(name = "Shop", lastUrl = "http://h")
        // Upsert returns the saved entry: the name is updated, but the stored lastUrl wins over
        // the incoming "x".
        assertEquals(kept, store.upsert(a.copy(name = "Shop", lastUrl = "x")))
        // The same id with another key is refused, and the line below shows nothing changed.
        assertNull(store.upsert(a.copy(key = "k2")))
        assertEquals(listOf(kept), store.all())
    }

    @Test fun removeDropsOnlyItsOwnEntries() {
        store.upsert(a)
        // "kv:ab:x" starts with "kv:a" but not with "kv:a:", so it must survive removing "a".
        prefs.edit().putString("kv:a:x", "1").putString("kv:ab:x", "2").apply()
        store.remove("a")
        assertTrue(store.all().isEmpty())
        assertEquals(setOf("servers", "kv:ab:x"), prefs.all.keys)
    }

    @Test fun unreadableListReadsAsEmpty() {
        // Entry "b" has no key or urls, so it cannot be parsed, and even the valid "a" is not
        // returned.
        prefs.edit().putString("servers", """[{"id":"a","key":"k","urls":[]},{"id":"b"}]""").apply()
        assertTrue(store.all().isEmpty())
    }
}
