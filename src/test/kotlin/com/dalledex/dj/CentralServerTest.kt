package com.dalledex.dj

import android.content.Intent
import android.net.Uri
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class CentralServerTest {
    private val standIn = "http://localhost:8857"
    private var central: com.sun.net.httpserver.HttpServer? = CentralServer.start(8857, File("songs"))
    private lateinit var app: AppRun

    @After
    fun tearDown() {
        app.destroy()
        central?.stop(0)
    }

    private fun savedServer() = prefs().getString("central_server_url", null)

    private fun open(query: String) = Intent(Intent.ACTION_VIEW, Uri.parse("dalledex://open?$query"))

    private fun stopStandIn() {
        central?.stop(0)
        central = null
    }

    /** Waits until the app has settled on [url]: loaded, and its health check and discovery done. */
    private fun settlesOn(url: String): Boolean {
        // The URL is checked again after settle, so a switch made when a health check or discovery
        // finishes still fails the test.
        app.pump(10000) { app.shadow.lastLoadedUrl == url }
        app.settle()
        return app.shadow.lastLoadedUrl == url
    }

    @Test
    fun serverInIntentIsSavedLoadedAndKept() {
        app = AppRun(open("url=$standIn/"))
        assertTrue(settlesOn(standIn))
        // The intent gave a trailing slash, and the saved and loaded URL is expected without it.
        assertEquals(standIn, savedServer())
        assertEquals("central", app.bridge.getConnectionMode())
        assertEquals(standIn, app.bridge.getApiBase())
    }

    @Test
    fun nonHttpServerInIntentIsIgnored() {
        stopStandIn()
        // With no server running and an ftp scheme, the intent must change nothing.
        app = AppRun(open("server=ftp://localhost:8857"))
        assertTrue(settlesOn(MainActivity.PRIMARY_URL))
        assertNull(savedServer())
    }

    @Test
    fun unhealthyServerEndsInLocalFallback() {
        stopStandIn()
        val noSongs = com.sun.net.httpserver.HttpServer.create(InetSocketAddress(8858), 0)
        // Only /api/health answers, and its reply has no songs count; the app is expected to
        // reject this server.
        noSongs.createContext("/api/health") {
            val body = "{\"status\":\"ok\"}".toByteArray()
            it.sendResponseHeaders(200, body.size.toLong())
            it.responseBody.use { out -> out.write(body) }
        }
        noSongs.start()
        try {
            app = AppRun(open("url=http://localhost:8858"))
            assertTrue(settlesOn(MainActivity.PRIMARY_URL))
            assertEquals("local-fallback", app.bridge.getConnectionMode())
            assertNull(savedServer())
        } finally {
            noSongs.stop(0)
        }
    }

    @Test
    fun discoveryThroughBootstrapConfigFindsStandIn() {
        app = AppRun()
        assertTrue(settlesOn(standIn))
        assertEquals(standIn, savedServer())
        assertEquals("central", app.bridge.getConnectionMode())
    }

    @Test
    fun newIntentSwitchesServerAndRequestsAutoPlay() {
        stopStandIn()
        prefs().edit().putBoolean("boot_autoplay_enabled", false).commit()
        app = AppRun()
        app.pump(10000) { app.shadow.lastLoadedUrl == MainActivity.PRIMARY_URL }
        app.bridge.setBootAutoplayEnabled(true)
        // Turning the preference on after launch is not enough: the test expects
        // shouldAutoPlayOnLaunch to become true only once an intent with dalledex_autoplay
        // arrives.
        assertFalse(app.bridge.shouldAutoPlayOnLaunch())
        central = CentralServer.start(8857, File("songs"))
        app.controller.newIntent(open("url=$standIn").putExtra("dalledex_autoplay", true))
        assertTrue(app.bridge.shouldAutoPlayOnLaunch())
        assertTrue(settlesOn(standIn))
        assertEquals(standIn, savedServer())
    }

    @Test
    fun bridgeServerSettings() {
        app = AppRun()
        assertTrue(app.pump(10000) { app.shadow.lastLoadedUrl == standIn })
        with(app.bridge) {
            assertFalse(setConfiguredServerUrl(" "))
            assertFalse(setConfiguredServerUrl("ftp://localhost:8857"))
            assertTrue(setConfiguredServerUrl("http://localhost:9/"))
            assertEquals("http://localhost:9", getConfiguredServerUrl())
            assertFalse(reloadWithServerUrl("not a url"))
            assertTrue(reloadWithServerUrl(standIn))
            assertEquals(standIn, savedServer())
            assertTrue(clearConfiguredServerUrl())
        }
        assertTrue(settlesOn(MainActivity.PRIMARY_URL))
        assertNull(savedServer())
        assertEquals("local-fallback", app.bridge.getConnectionMode())
    }

    @Test
    fun bridgeDiscoveryReturnsStandInOrNothing() {
        app = AppRun()
        assertEquals(standIn, app.bridge.autoDiscoverServerUrl())
        assertEquals(standIn, app.bridge.autoFetchPublicServerUrl())
        stopStandIn()
        assertEquals("", app.bridge.autoDiscoverServerUrl())
        assertEquals("", app.bridge.autoFetchPublicServerUrl())
    }
}
