/*
 * Robolectric tests of auto-play injection, power broadcasts, back handling, and the bridge's
 * information and preference methods. Each test launches the app through AppRun and waits until a
 * page has loaded and AppRun's pump has finished it; tearDown destroys the app.
 */
package com.dalledex.dj

import android.content.Intent
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private lateinit var app: AppRun

    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)): AppRun {
        app = AppRun(intent)
        assertTrue(app.pump(10000) { app.shadow.lastLoadedUrl != null })
        return app
    }

    /**
     * Null becomes an empty string, so the contains checks fail instead of throwing when nothing
     * was evaluated.
     */
    private fun lastScript() = app.shadow.lastEvaluatedJavascript ?: ""

    @After
    fun tearDown() {
        app.destroy()
    }

    @Test
    fun finishedPageGetsAutoPlayScriptAndAgainAfterThreeSeconds() {
        launch(Intent(Intent.ACTION_MAIN).putExtra("dalledex_autoplay", true))
        assertTrue(lastScript().contains("window.autoPlay("))
        // A no-op script overwrites the last one, so the next check passes only if autoPlay is
        // injected again within the three seconds.
        app.webView.evaluateJavascript("void 0", null)
        // idleFor advances the main looper's clock by three seconds and runs what was scheduled in
        // that time, without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(lastScript().contains("window.autoPlay("))
    }

    @Test
    fun autoPlayPreferenceOffInjectsNothing() {
        prefs().edit().putBoolean("boot_autoplay_enabled", false).commit()
        launch(Intent(Intent.ACTION_MAIN).putExtra("dalledex_autoplay", true))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // With the preference off, neither the finished page nor the three seconds may inject any
        // script.
        assertNull(app.shadow.lastEvaluatedJavascript)
        assertFalse(app.bridge.shouldAutoPlayOnLaunch())
    }

    @Test
    fun powerDisconnectedPausesAndConnectedResumesWhenAllowed() {
        launch()
        app.activity.sendBroadcast(Intent(Intent.ACTION_POWER_DISCONNECTED))
        // idle runs the main looper so the broadcast is delivered before the script is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(lastScript().contains("pauseForSystem('power-disconnected')"))
        app.activity.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(lastScript().contains("window.autoPlay("))

        app.bridge.setBootAutoplayEnabled(false)
        app.activity.sendBroadcast(Intent(Intent.ACTION_POWER_DISCONNECTED))
        app.activity.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        shadowOf(Looper.getMainLooper()).idle()
        // With auto-play off, the test expects the disconnect's pause script to remain the last
        // one evaluated.
        assertTrue(lastScript().contains("pauseForSystem"))
    }

    @Test
    fun backGoesBackInWebViewHistoryAndNeverFinishes() {
        launch()
        @Suppress("DEPRECATION") app.activity.onBackPressed()
        // Only the first page is in history, so back must not call goBack.
        assertEquals(0, app.shadow.goBackInvocations)
        app.webView.loadUrl("http://localhost:8856/other.html")
        // pump with no time left still makes one pass, which pushes the new page into history so
        // that back has somewhere to go.
        app.pump(0)
        @Suppress("DEPRECATION") app.activity.onBackPressed()
        assertEquals(1, app.shadow.goBackInvocations)
        assertFalse(app.activity.isFinishing)
    }

    @Test
    fun bridgeInformationAndAutoPlayPreference() {
        launch()
        with(app.bridge) {
            assertEquals("3.2.0", getAppVersion())
            assertTrue(isCarMode())
            assertEquals("http://localhost:8856", getApiBase())
            assertEquals("local-fallback", getConnectionMode())
            assertEquals("", getConfiguredServerUrl())
            assertTrue(getBootAutoplayEnabled())
            assertTrue(shouldAutoPlayOnLaunch())
            setBootAutoplayEnabled(false)
            assertFalse(getBootAutoplayEnabled())
            assertFalse(shouldAutoPlayOnLaunch())
        }
        assertFalse(prefs().getBoolean("boot_autoplay_enabled", true))
    }

    @Test
    fun notifyReadyAndLogWriteToAppLog() {
        launch()
        app.bridge.notifyReady("page")
        app.bridge.log("hello from page")
        val messages = ShadowLog.getLogsForTag("DalledexDJ").map { it.msg }
        assertTrue(messages.contains("Web ready: page"))
        assertTrue(messages.contains("hello from page"))
    }
}
