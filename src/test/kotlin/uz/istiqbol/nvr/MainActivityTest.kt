/*
 * Drives MainActivity from start to finish: bad text gives a toast, the server's JSON is added,
 * the first row is tapped, and the test waits for the WebView to load. Views are found by their
 * position in the root layout, so changing the order of the addView calls in onCreate breaks these
 * lookups.
 */
package uz.istiqbol.nvr

import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.NvrServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test fun addConnectAndView() {
        val nvr = NvrServer(0, "cam")
        val app = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(R.style.AppTheme, app.applicationInfo.theme)
        assertEquals("NVR", app.title)
        val root = app.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        val field = root.getChildAt(0) as EditText
        field.setText("not json")
        // Child 1 is the Add button.
        root.getChildAt(1).performClick()
        assertEquals("Not a server", ShadowToast.getTextOfLatestToast())
        field.setText(nvr.json)
        root.getChildAt(1).performClick()
        (root.getChildAt(2) as ListView).performItemClick(null, 0, 0)
        val web = shadowOf(root.getChildAt(3) as WebView)
        // connect posts its result to the main looper, which Robolectric only runs when idled, so
        // the loop idles it every 50 ms for up to ten seconds.
        val end = System.currentTimeMillis() + 10000
        while (web.lastLoadedUrl == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        // "cam" is the id passed to NvrServer.
        val saved = app.store.get("cam")!!
        assertEquals(saved.urls[0], web.lastLoadedUrl)
        assertEquals(saved.urls[0], saved.lastUrl)
        // The title changes to the server's name only after the connect succeeds.
        assertEquals("NVR cam", app.title)
    }
}
