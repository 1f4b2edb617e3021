/*
 * Checks in-app updates against StandIn bridges that offer an APK. On launch, the check downloads
 * the APK, and Install goes through the unknown-sources setting to the package installer. With
 * auto-update off, the user chooses, either from a banner or through the web page's own interface.
 * It also covers same-version, dead-server and missing-file cases, and AppUpdateManager's version
 * and skip rules. RecordingWebView captures the scripts the app runs in the page.
 */
package com.pelnonia.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.provider.Settings
import androidx.lifecycle.ViewModelProvider
import com.pelnonia.app.data.SettingsRepository
import com.pelnonia.app.notifications.NotificationHelper
import com.pelnonia.app.ui.AppUpdateUiState
import com.pelnonia.app.ui.MainViewModel
import com.pelnonia.app.ui.WebAppBridge
import com.pelnonia.app.update.AppUpdateManager
import com.pelnonia.app.update.UpdateCheckResult
import com.pelnonia.app.update.UpdateController
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class UpdateTest {
    private val host = Host()
    /**
     * 300,000 random bytes, compared byte for byte with the downloaded copy.
     */
    private val apk = File.createTempFile("update", ".apk").apply { writeBytes(Random.nextBytes(300_000)); deleteOnExit() }
    private val bridges = mutableListOf<StandIn>()

    @After
    fun tearDown() {
        host.close()
        bridges.forEach(StandIn::close)
    }

    /**
     * Starts a bridge that offers version 1.15.0 with the given version code and file. It saves
     * that bridge as the paired host, so later checks go to it.
     */
    private fun offering(code: Int, file: File = apk) =
        StandIn("--update-name", "1.15.0", "--update-code", "$code", "--update-apk", file.path).also {
            bridges += it
            runBlocking { SettingsRepository(host.app).savePairedHost(it.host, it.token) }
        }

    /**
     * Drains the recorded activity starts; called before clicking Install, it discards earlier
     * starts.
     */
    private fun startedActivities() = generateSequence { shadowOf(host.app).nextStartedActivity }.toList()

    @Test
    fun launchCheckDownloadsAndInstalls() {
        offering(49)
        host.launch()
        host.waitFor("ready banner") { host.shows("v1.15.0 ready to install") }
        val ready = shadowOf(host.app.getSystemService(NotificationManager::class.java)!!)
            .getNotification(NotificationHelper.UPDATE_NOTIFICATION_ID)
        assertEquals("Pelnonia 1.15.0 is ready to install", ready.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Downloads are stored per version code under cacheDir/updates.
        assertArrayEquals(apk.readBytes(), File(host.app.cacheDir, "updates/update-49.apk").readBytes())

        startedActivities()
        host.click("Install")
        // Without permission to install packages, Install opens the unknown-sources setting for
        // this package.
        val settings = startedActivities().single()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.pelnonia.app", settings.dataString)

        shadowOf(host.app.packageManager).setCanRequestPackageInstalls(true)
        host.click("Install")
        val installer = startedActivities().single()
        assertEquals(Intent.ACTION_VIEW, installer.action)
        // With permission, Install opens the cached file through the app's FileProvider URI with
        // the APK MIME type.
        assertEquals("content://com.pelnonia.app.fileprovider/updates/update-49.apk", installer.dataString)
        assertEquals("application/vnd.android.package-archive", installer.type)
    }

    @Test
    fun withAutoUpdateOffTheUserChooses() {
        // Giving Robolectric a WebView package lets the app show its web page, which exposes the
        // PelnoniaAndroid interface.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview" })
        offering(49)
        host.launch()
        host.waitFor("web view") { host.webView() != null }
        val page = shadowOf(host.webView()!!).getJavascriptInterface("PelnoniaAndroid") as WebAppBridge
        page.setAutoUpdateEnabled(false)
        host.waitFor("auto-update off") { !page.isAutoUpdateEnabled() }

        // Relaunched, the check only records the update.
        host.activity!!.pause().stop().destroy()
        // Dropping the connection and any offer lets the relaunch start its own check.
        BridgeConnectionManager.disconnect()
        UpdateController.dismissUpdate()
        val vm = ViewModelProvider(host.launch())[MainViewModel::class.java]
        // An offer that never appears cannot be polled for, so the test waits 1.5 seconds of real
        // time and then checks that the state is still Idle.
        Thread.sleep(1500)
        host.settle()
        assertEquals(AppUpdateUiState.Idle, UpdateController.state.value)

        vm.checkForUpdates(force = true, manual = true)
        host.waitFor("offer") { host.shows("Update available — v1.15.0") }
        host.click("Later")
        // Later hides the offer; a forced manual check brings it back.
        assertFalse(host.shows("Update now"))
        vm.checkForUpdates(force = true, manual = true)
        host.waitFor("offer again") { host.shows("Update now") }
        host.click("Update now")
        host.waitFor("downloaded") { host.shows("v1.15.0 ready to install") }

        // The web UI's own check and download.
        host.waitFor("web view") { host.webView() != null }
        val web = shadowOf(host.webView()!!).getJavascriptInterface("PelnoniaAndroid") as WebAppBridge
        // Cleared, so only scripts from this check and download are seen.
        val scripts = RecordingWebView.scripts.apply { clear() }
        web.checkForUpdate()
        host.waitFor("check result") { scripts.any { "\"status\":\"available\"" in it } }
        // The first update script reports checking, before any result.
        assertEquals("window.PelnoniaUpdateResult?.({\"status\":\"checking\"})", scripts.first { "PelnoniaUpdateResult" in it })
        web.downloadUpdate()
        host.waitFor("download result") { "window.PelnoniaUpdateResult?.({\"status\":\"ready\",\"version\":\"1.15.0\"})" in scripts }
        assertTrue(scripts.any { it.startsWith("window.PelnoniaUpdateProgress?.(") })
    }

    @Test
    fun sameVersionDownServerAndFailedDownload() {
        val bridge = offering(48)
        val vm = ViewModelProvider(host.launch())[MainViewModel::class.java]
        vm.checkForUpdates(force = true, manual = true)
        host.waitFor("up to date") { UpdateController.state.value == AppUpdateUiState.UpToDate }
        // shows matches substrings, so no label anywhere contains Update.
        assertFalse(host.shows("Update"))

        // With the paired bridge gone, the check is expected to fail.
        bridge.close()
        vm.checkForUpdates(force = true, manual = true)
        host.waitFor("error banner") { host.shows("Update failed") }

        val missing = File(apk.parentFile, "missing-${System.nanoTime()}.apk").apply { deleteOnExit() }
        // A new bridge offers a file path that does not exist yet, so its download fails with HTTP
        // 404 until the file is copied there.
        offering(49, missing)
        vm.checkForUpdates(force = true, manual = true)
        host.waitFor("download error") { host.shows("Update failed") && host.shows("HTTP 404") }
        apk.copyTo(missing)
        host.click("Retry")
        host.waitFor("downloaded on retry") { host.shows("v1.15.0 ready to install") }
    }

    @Test
    fun versionAndSkippedRules() {
        // Nothing is paired yet, since Host.close cleared the saved settings, so even a forced
        // check is Skipped.
        assertEquals(UpdateCheckResult.Skipped, AppUpdateManager.checkForUpdate(host.app, force = true))
        offering(47)
        assertEquals(UpdateCheckResult.UpToDate, AppUpdateManager.checkForUpdate(host.app, force = true))
        // An unforced check straight after a forced one is expected to be Skipped.
        assertEquals(UpdateCheckResult.Skipped, AppUpdateManager.checkForUpdate(host.app, force = false))
        val newer = AppUpdateManager.checkForUpdate(host.app, force = true) as? UpdateCheckResult.Available
        assertEquals(null, newer)
        offering(50)
        val available = AppUpdateManager.checkForUpdate(host.app, force = true) as UpdateCheckResult.Available
        assertEquals(50, available.info.versionCode)
        // The APK URL is built from the bridge's address, not from the file path passed to it.
        assertEquals("http://${bridges.last().host}/update/app.apk", available.info.apkUrl)
    }
}
