package com.pelnonia.app

import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Test helper: each test runs the app against its own stand-in bridge. */
@RunWith(RobolectricTestRunner::class)
abstract class BridgeTest {
    protected val host = Host()
    protected val bridge = StandIn()

    @After
    fun tearDown() {
        host.close()
        bridge.close()
    }
}
