package com.pelnonia.app

import com.pelnonia.app.data.CursorState
import com.pelnonia.app.network.BridgeClient
import com.pelnonia.app.pairing.PairingParser
import com.pelnonia.app.pairing.PairingRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BridgeRulesTest {

    @Test
    fun pairingParserReadsEachForm() {
        assertEquals(PairingRequest("desk:3847", code = "123456"), PairingParser.parse(" pelnonia://pair?host=desk:3847&code=123456 "))
        assertEquals(PairingRequest("desk:3847", token = "t0k"), PairingParser.parse("pelnonia://connect?host=desk:3847&token=t0k"))
        assertEquals(PairingRequest("10.0.0.2:3847", code = "1"), PairingParser.parse("""{"serverUrl":"10.0.0.2:3847","code":"1"}"""))
        assertEquals(PairingRequest("h", token = "t"), PairingParser.parse("""{"host":"h","token":"t","code":""}"""))
        assertNull(PairingParser.parse("pelnonia://pair?code=123456"))
        assertNull(PairingParser.parse("pelnonia://other?host=h&code=1"))
        assertNull(PairingParser.parse("""{"code":"1"}"""))
        assertNull(PairingParser.parse("{not json"))
        assertNull(PairingParser.parse("http://desk:3847/pair?code=1"))
    }

    /** Feeds BridgeClient's own state:full and state:patch handling, as its socket listeners do. */
    private class Feed {
        val client = BridgeClient({ _, _ -> }, {}, {})
        private fun call(name: String, json: String) = BridgeClient::class.java.declaredMethods
            .first { it.name == name && it.parameterCount == 1 }
            .apply { isAccessible = true }
            .invoke(client, JSONObject(json)) as CursorState
        private val current = BridgeClient::class.java.getDeclaredField("currentState").apply { isAccessible = true }
        private val merge = BridgeClient::class.java.getDeclaredMethod("mergeState", CursorState::class.java, CursorState::class.java)
            .apply { isAccessible = true }

        var state: CursorState
            get() = current.get(client) as CursorState
            set(value) = current.set(client, value)

        fun full(json: String) { state = call("parseState", json) }
        fun patch(json: String) { state = merge.invoke(client, state, call("parsePatch", json)) as CursorState }
    }

    @Test
    fun patchesMergeOntoTheFullState() {
        val feed = Feed()
        feed.full(
            """{"connected":true,"agentStatus":"running","mode":"agent","generation":3,
               "runningActivity":{"label":"Editing"},
               "messages":[{"id":"b","text":"second","messageIndex":2},{"id":"a","text":"first","messageIndex":1}],
               "pendingApprovalCount":1,"pendingApproval":{"title":"Run?","actions":[{"label":"Run","type":"approve"},{"label":""}]},
               "followUpQueue":{"count":1,"items":[{"text":"next"}]}}"""
        )
        assertEquals(listOf("first", "second"), feed.state.messages.map { it.text })
        assertEquals(listOf("Run"), feed.state.pendingApproval!!.actions.map { it.label })

        feed.patch("""{"model":"m1"}""")
        assertEquals(listOf("first", "second"), feed.state.messages.map { it.text })
        assertEquals("agent", feed.state.mode)
        assertEquals("Editing", feed.state.runningActivity?.label)
        assertEquals("Run?", feed.state.pendingApproval?.title)

        feed.patch("""{"runningActivity":null}""")
        assertNull(feed.state.runningActivity)

        // Keys left out of a patch: idle drops the activity, and a count of 0 drops the approval.
        feed.patch("""{"runningActivity":{"label":"Testing"}}""")
        feed.patch("""{"agentStatus":"idle","pendingApprovalCount":0,"mode":"","followUpQueue":null}""")
        assertNull(feed.state.runningActivity)
        assertNull(feed.state.pendingApproval)
        assertNull(feed.state.followUpQueue)
        assertEquals("agent", feed.state.mode)
        assertEquals(2, feed.state.messages.size)

        feed.patch("""{"generation":4,"messages":[]}""")
        assertEquals(emptyList<Any>(), feed.state.messages)
        assertEquals(4L, feed.state.generation)
    }

    @Test
    fun workspaceSectionsGetRealNames() {
        val feed = Feed()
        feed.full(
            """{"windows":[{"id":"w1","title":"alpha"},{"id":"w2","workspaceName":"Workspace 2"}],
               "sidebarSections":[{"id":"s1","name":"Workspace One"},{"id":"s2","name":"chats"},
                                  {"id":"p","name":"Pinned","type":"pinned"}]}"""
        )
        assertEquals(listOf("alpha", "alpha", "Pinned"), feed.state.sidebarSections.map { it.name })

        feed.full("""{"workspacePath":"C:\\src\\app\\","sidebarSections":[{"id":"s1","name":"workspace"}]}""")
        assertEquals("app", feed.state.sidebarSections.single().name)

        feed.full("""{"sidebarSections":[{"id":"s1","name":""},{"id":"s2","name":"Workspace 7"}]}""")
        assertEquals(listOf("Repository 1", "Repository 2"), feed.state.sidebarSections.map { it.name })

        // A patch keeps the chats it leaves out, and their previews.
        feed.full("""{"sidebarSections":[{"id":"s1","name":"backend","chats":[{"id":"c1","title":"Fix","preview":"p"}]}]}""")
        feed.patch("""{"sidebarSections":[{"id":"s1","name":"backend"}]}""")
        assertEquals("p", feed.state.sidebarSections.single().chats.single().preview)
        feed.patch("""{"sidebarSections":[{"id":"s1","name":"backend","chats":[{"id":"c1","title":"Fix"}]}]}""")
        assertEquals("p", feed.state.sidebarSections.single().chats.single().preview)
    }
}
