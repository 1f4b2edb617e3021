/*
 * Runs the app inside Robolectric and reads its Compose screen for the tests. launch resets
 * process-wide singletons and builds the activity. settle runs after every action: it runs the
 * main looper and turns the app's service starts into calls on one BridgeForegroundService
 * controller. waitFor repeats settle with real-time sleeps, so socket threads and the node process
 * can make progress. close tears everything down and clears the saved settings. StandIn runs the
 * bridge script and reads its pairing and connect links from its output.
 */
package com.pelnonia.app

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import com.pelnonia.app.data.dataStore
import com.pelnonia.app.service.BridgeForegroundService
import com.pelnonia.app.update.UpdateController
import java.io.Closeable
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/**
 * Test helper: plays Android's part for the app under Robolectric (the activity, the services the
 * app starts, the main looper) and reads the Compose screen through its semantics.
 */
class Host : Closeable {
    val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Null until the first launch, which is also what limits the startup provider to one setup per
     * Host.
     */
    var activity: ActivityController<MainActivity>? = null
    /**
     * One controller serves every service start; it is dropped when the service stops itself, so
     * the next start creates a new one.
     */
    private var service: ServiceController<BridgeForegroundService>? = null
    private var startId = 0

    fun launch(intent: Intent? = null): MainActivity {
        // One process runs every test's application: the process-wide singletons that hold the
        // application start fresh, as in a new process.
        for ((type, field) in listOf(AppInitializer::class.java to "sInstance", AndroidViewModelFactory::class.java to "_instance")) {
            // Reflection on library fields: if a library renames them, getDeclaredField throws
            // NoSuchFieldException and every launch fails.
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        // Android creates the manifest's providers at process start (androidx.startup's, which
        // starts ProcessLifecycleOwner); Robolectric leaves that to its host.
        if (activity == null) Robolectric.setupContentProvider(InitializationProvider::class.java, "com.pelnonia.app.androidx-startup")
        // Replaces the previous controller without finishing it; tests that relaunch pause, stop
        // and destroy the old activity first.
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        settle()
        return activity!!.get()
    }

    /** Runs the main looper and starts or stops the services that the app asked for. */
    fun settle() {
        // Advancing the paused looper's clock by 20 ms also runs tasks the app posted with short
        // delays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        while (true) {
            // Loops until no start requests are left, so starts made while handling a command are
            // handled too.
            val intent = shadowOf(app).nextStartedService ?: break
            val controller = service
                ?: Robolectric.buildService(BridgeForegroundService::class.java, intent).create().also { service = it }
            controller.withIntent(intent).startCommand(0, ++startId)
            // A service that called stopSelf is destroyed here and forgotten.
            if (shadowOf(controller.get()).isStoppedBySelf) {
                controller.destroy()
                service = null
            }
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Polls by settling, testing the condition, failing after timeoutMs with the screen's texts,
     * and otherwise sleeping 25 ms. The condition is tested before the deadline, so a true
     * condition passes even with a zero timeout.
     */
    fun waitFor(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            settle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what; screen: ${texts()}")
            Thread.sleep(25)
        }
    }

    /** Sends the app to the background, as the home button would, or brings it back. */
    fun background() {
        activity!!.pause().stop()
        // A full second covers ProcessLifecycleOwner's stop delay noted in close, so the app
        // counts as backgrounded afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    fun foreground() {
        activity!!.restart().resume()
        settle()
    }

    private fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    /**
     * The first WebView in the window's views, or null when there is none.
     */
    fun webView(): WebView? = views(activity!!.get().window.decorView).filterIsInstance<WebView>().firstOrNull()

    @OptIn(ExperimentalComposeUiApi::class)
    fun nodes(): List<SemanticsNode> {
        val all = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            all += node
            node.children.forEach(::walk)
        }
        views(activity!!.get().window.decorView).filterIsInstance<ViewRootForTest>().forEach {
            it.measureAndLayoutForTest()
            walk(it.semanticsOwner.rootSemanticsNode)
        }
        return all
    }

    /**
     * Text, editable text and content descriptions all count as labels, so a node can be matched
     * by any of them.
     */
    private fun labels(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    fun texts(): List<String> = nodes().flatMap(::labels)

    /**
     * Substring match: shows("Update") is true when "Update now" is on screen.
     */
    fun shows(text: String): Boolean = texts().any { it.contains(text) }

    fun click(text: String) {
        // Needs an exact label and a click action; when several nodes match, the last one in
        // traversal order is taken.
        val node = nodes().lastOrNull { n -> SemanticsActions.OnClick in n.config && labels(n).any { it == text } }
            ?: throw AssertionError("No clickable \"$text\" on screen: ${texts()}")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    fun type(text: String) {
        // Always the first node that accepts text; first throws NoSuchElementException if none
        // does.
        val field = nodes().first { SemanticsActions.SetText in it.config }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        settle()
    }

    /** Ends the run: the activity, the service, the connection and the saved settings. */
    override fun close() {
        activity?.let {
            val state = it.get().lifecycle.currentState
            if (state.isAtLeast(Lifecycle.State.RESUMED)) it.pause()
            if (state.isAtLeast(Lifecycle.State.STARTED)) it.stop()
            it.destroy()
        }
        // ProcessLifecycleOwner reports the stop 700 ms after the last activity stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        service?.destroy()
        BridgeConnectionManager.disconnect()
        BridgeConnectionManager.clearMessages()
        UpdateController.dismissUpdate()
        // Clearing the DataStore removes the saved server and token, so the next test launches
        // unpaired.
        runBlocking { app.dataStore.edit { it.clear() } }
        settle()
    }
}

/** Test helper: runs the stand-in PC bridge of stubs/ on a free port of this machine. */
class StandIn(vararg options: String) : Closeable {
    /**
     * With port 0 the script picks a free port; stderr is merged, so error output also lands in
     * output.
     */
    private val process = ProcessBuilder(listOf("node", "stubs/bridge-server.js", "--port", "0") + options)
        .directory(File(System.getProperty("user.dir")))
        .redirectErrorStream(true)
        .start()
    /**
     * Lines waiting for next; output keeps every line for failure messages.
     */
    private val lines = LinkedBlockingQueue<String>()
    val output = CopyOnWriteArrayList<String>()
    val pairPayload: String
    val connectPayload: String

    init {
        Thread {
            // A daemon thread, so it cannot keep the JVM alive; it ends when the process closes
            // its output.
            process.inputStream.bufferedReader().forEachLine { lines.add(it); output.add(it) }
        }.apply { isDaemon = true }.start()
        // Construction blocks until both links are printed. next drops the lines it passes over,
        // so the pair line must come before the connect line.
        pairPayload = next("pelnonia://pair")
        connectPayload = next("pelnonia://connect")
    }

    private fun next(prefix: String): String {
        while (true) {
            // Each line gets up to 20 seconds; a silent process fails the test with what it
            // printed.
            val line = lines.poll(20, TimeUnit.SECONDS) ?: throw AssertionError("Stand-in printed no $prefix: $output")
            if (line.startsWith(prefix)) return line
        }
    }

    val host: String get() = pairPayload.substringAfter("host=").substringBefore('&')
    /**
     * Takes everything after code=, so the code must be the last parameter.
     */
    val code: String get() = pairPayload.substringAfter("code=")
    val token: String get() = connectPayload.substringAfter("token=")

    override fun close() {
        process.destroy()
        process.waitFor(5, TimeUnit.SECONDS)
    }
}
