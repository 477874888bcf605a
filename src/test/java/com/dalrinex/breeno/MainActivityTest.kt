/*
 * Each test runs OpenAiStub on loopback, opens MainActivity through Robolectric, points base_url
 * at that server, sets the key and the stream box, and saves so the chat is rebuilt. The complete
 * helper then types into the input, clicks complete and pumps the main looper, and the tests check
 * the echoed reply, the toasts and the failure log.
 */
package com.dalrinex.breeno

import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** Starts MainActivity, the program's start, against the model's stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Port 0 lets the system choose a free port, which is read back later from server.address.
     */
    private val server = OpenAiStub.start(0)

    @After
    fun stop() = server.stop(0)

    private fun start(key: String, stream: Boolean = true): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.view<TextView>("base_url").text = "http://127.0.0.1:${server.address.port}/v1/"
        activity.view<TextView>("api_key").text = key
        activity.view<CheckBox>("stream").isChecked = stream
        activity.view<TextView>("save").performClick()
        return activity
    }

    private fun <T : View> MainActivity.view(tag: String): T = window.decorView.findViewWithTag(tag)

    /** Types [text], asks for its completion and idles the main looper until [done] or 10 s. */
    private fun MainActivity.complete(text: String, done: () -> Boolean = { view<TextView>("input").text.toString() != text }): String {
        view<TextView>("input").text = text
        view<TextView>("complete").performClick()
        // The completion coroutine resumes on the main looper, which Robolectric runs only when
        // idled, so the loop idles and sleeps until done holds or ten seconds pass.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return view<TextView>("input").text.toString()
    }

    @Test
    fun completesInputWithHistory() {
        val activity = start("sk-test")
        // Blank text is not sent: no toast, and the history stays empty.
        assertEquals("  ", activity.complete("  ") { true })
        assertNull(ShadowToast.getLatestToast())
        // The first request holds one user message, so the server echoes hello (1 messages). The
        // next request holds hello, that reply and world, three in all.
        assertEquals("hello (1 messages)", activity.complete("hello"))
        assertEquals(activity.getString(R.string.auto_completed), ShadowToast.getTextOfLatestToast())
        assertEquals("world (3 messages)", activity.complete("world"))
        assertEquals(2, ShadowToast.shownToastCount())
    }

    @Test
    fun completesWithoutStream() {
        val activity = start("sk-test", stream = false)
        assertEquals("hello (1 messages)", activity.complete("hello"))
        assertEquals("hi (3 messages)", activity.complete("hi"))
    }

    @Test
    fun refusedKeyKeepsText() {
        // An empty key draws a 401, so the input never changes and the test waits for the failure
        // log instead.
        val activity = start("")
        val refused = { ShadowLog.getLogsForTag("Breeno").any { it.msg.startsWith("对话失败: hello") } }
        assertEquals("hello", activity.complete("hello", refused))
        assertEquals(true, refused())
        assertNull(ShadowToast.getLatestToast())
    }
}
