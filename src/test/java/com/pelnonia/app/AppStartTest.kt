package com.pelnonia.app

import androidx.compose.ui.semantics.SemanticsProperties
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val host = Host()

    @After
    fun tearDown() = host.close()

    @Test
    fun launchesIntoTheConnectScreen() {
        host.launch()
        assertTrue(host.texts().toString(), host.shows("Scan QR to Start"))
        // The logo is drawn from R.drawable.ic_launcher_foreground.
        assertTrue(host.nodes().any { SemanticsProperties.ContentDescription in it.config && it.size.width > 0 })
    }
}
