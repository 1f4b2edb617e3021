/*
 * Compares the JSON sent to the web page with the full JSON. Message and inline-image budgets keep
 * the newest entries, and the fingerprint changes when the page's content does.
 */
package com.pelnonia.app

import com.pelnonia.app.data.ChatImage
import com.pelnonia.app.data.ChatMessage
import com.pelnonia.app.data.CursorState
import com.pelnonia.app.ui.cursorStateFingerprint
import com.pelnonia.app.ui.cursorStateToJson
import com.pelnonia.app.ui.cursorStateToJsonForWebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StateJsonTest {
    /**
     * Lists the ids in the messages array, in order.
     */
    private fun ids(json: String) = JSONObject(json).getJSONArray("messages").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("id") } }
    private fun text(id: String, size: Int) = ChatMessage(id, "assistant", text = "x".repeat(size))

    @Test
    fun webViewPayloadKeepsTheNewestMessagesWithinItsBudgets() {
        val many = CursorState(messages = (1..100).map { text("m$it", 1) })
        // Of 100 one-character messages, the page payload keeps the newest 80, m21 to m100.
        assertEquals((21..100).map { "m$it" }, ids(cursorStateToJsonForWebView(many)))
        assertEquals(100, ids(cursorStateToJson(many)).size)

        val large = CursorState(messages = listOf(text("old", 20_000), text("mid", 90_000), text("new", 300_000)))
        // Counting newest first, new and mid add up to 390,000 characters and are kept; old would
        // bring the total to 410,000 and is dropped.
        assertEquals(listOf("mid", "new"), ids(cursorStateToJsonForWebView(large)))
        val huge = CursorState(messages = listOf(text("old", 1), text("new", 500_000)))
        // The newest message is kept even at 500,000 characters on its own.
        assertEquals(listOf("new"), ids(cursorStateToJsonForWebView(huge)))
    }

    @Test
    fun inlineImagesGoNewestFirstWhileTheyFit() {
        fun image(id: String, size: Int) = ChatMessage(id, "human", images = listOf(ChatImage(data = "d".repeat(size), name = id)))
        val state = CursorState(messages = listOf(image("c", 50_000), image("b", 200_000), image("a", 500_000)))
        val messages = JSONObject(cursorStateToJsonForWebView(state)).getJSONArray("messages")
        val inlined = (0 until messages.length()).map { messages.getJSONObject(it).getJSONArray("images").getJSONObject(0).has("data") }
        // Messages stay oldest first. Counting newest first, a fits at 500,000; b would bring
        // 700,000, so it loses its data; c brings 550,000 and fits. A miss does not end the scan.
        assertEquals(listOf(true, false, true), inlined)
        assertEquals("b", messages.getJSONObject(1).getJSONArray("images").getJSONObject(0).getString("name"))
    }

    @Test
    fun fingerprintChangesWithWhatThePageShows() {
        val state = CursorState(messages = listOf(text("m", 3)))
        assertNotEquals(cursorStateFingerprint(state), cursorStateFingerprint(state.copy(messages = listOf(text("m", 4)))))
        assertNotEquals(cursorStateFingerprint(state), cursorStateFingerprint(state.copy(pendingApprovalCount = 1)))
    }
}
