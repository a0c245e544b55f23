package com.dalledex.dj

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class FallbackTest {
    /**
     * Nullable so that a test which destroys the app itself can clear it, and tearDown then skips
     * a second destroy.
     */
    private var app: AppRun? = null

    @After
    fun tearDown() {
        app?.destroy()
    }

    private fun launchToFallback(): AppRun {
        val run = AppRun().also { app = it }
        assertTrue(run.pump(10000) { run.shadow.lastLoadedUrl != null })
        return run
    }

    @Test
    fun launchWithNoServerStartsLocalFallback() {
        val run = launchToFallback()
        assertEquals("http://localhost:8856", run.shadow.lastLoadedUrl)
        assertEquals("local-fallback", run.bridge.getConnectionMode())
    }

    @Test
    fun localFallbackServesPageAndAnswers404() {
        launchToFallback()
        val page = URL("http://localhost:8856/").openConnection() as HttpURLConnection
        assertEquals(200, page.responseCode)
        assertTrue(page.contentType.startsWith("text/html"))
        val html = page.inputStream.bufferedReader().readText()
        listOf("getAppVersion", "reloadWithServerUrl", "autoDiscoverServerUrl", "clearConfiguredServerUrl",
            "setBootAutoplayEnabled", "notifyReady").forEach { assertTrue(it, html.contains(it)) }
        val missing = URL("http://localhost:8856/missing.js").openConnection() as HttpURLConnection
        assertEquals(404, missing.responseCode)
    }

    @Test
    fun portInUseLoadsBundledPage() {
        // Holding MainActivity.PORT stops the local server from opening it, so the app should load
        // FALLBACK_URL; use frees the port afterwards.
        ServerSocket(MainActivity.PORT).use {
            val run = launchToFallback()
            assertEquals(MainActivity.FALLBACK_URL, run.shadow.lastLoadedUrl)
        }
    }

    @Test
    fun destroyFreesPortAndClearsInstance() {
        launchToFallback().destroy()
        app = null
        assertNull(MainActivity.instance)
        // Binding the port throws if the app still holds it, so this passes only when destroy
        // released it.
        ServerSocket(MainActivity.PORT).close()
    }
}
