package com.dalledex.dj

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/**
 * The start command, not a test: launches MainActivity as Android does, here under Robolectric.
 * mvn -q test -Dtest=RunApp [-Durl=http://host:port] [-Dautoplay=true] [-Dseconds=10]
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val intent = Intent(Intent.ACTION_MAIN)
        System.getProperty("url")?.let {
            intent.data = Uri.Builder().scheme("dalledex").authority("open").appendQueryParameter("url", it).build()
        }
        intent.putExtra("dalledex_autoplay", System.getProperty("autoplay").toBoolean())
        val app = AppRun(intent)
        app.pump(System.getProperty("seconds", "10").toLong() * 1000)
        println("WebView URL: ${app.webView.url}")
        println("Connection mode: ${app.bridge.getConnectionMode()}")
        println("Last JavaScript evaluated: ${app.shadow.lastEvaluatedJavascript}")
        app.destroy()
    }
}

/** The app's prefs, "dalledex_dj". */
fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("dalledex_dj", Context.MODE_PRIVATE)

/** MainActivity launched by Robolectric, with what Robolectric's WebView leaves undone. */
class AppRun(intent: Intent = Intent(Intent.ACTION_MAIN)) {
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    val activity: MainActivity get() = controller.get()
    val webView: WebView = activity.findViewById(R.id.webview)
    val shadow = shadowOf(webView)
    val bridge = shadow.getJavascriptInterface("Android") as MainActivity.WebAppInterface
    private var finishedUrl: String? = null

    /** Runs the main looper for up to [millis] of real time, finishing each page newly loaded (into the history), until [done]. */
    fun pump(millis: Long, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + millis
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            val url = shadow.lastLoadedUrl
            if (url != null && url != finishedUrl) {
                finishedUrl = url
                shadow.pushEntryToHistory(url)
                shadow.webViewClient.onPageFinished(webView, url)
            }
            if (done() || System.currentTimeMillis() > end) return done()
            Thread.sleep(20)
        }
    }

    /** Waits for the app's health checks and discovery, and what they hand to the main looper. */
    fun settle() {
        do {
            val busy = Thread.getAllStackTraces().keys
                .filter { it.name == "CentralServerHealth" || it.name == "DalledexAutoDiscover" }
            busy.forEach { it.join(10000) }
            shadowOf(Looper.getMainLooper()).idle()
        } while (busy.isNotEmpty())
    }

    /** Settles first, so that nothing reaches a later launch. */
    fun destroy() {
        settle()
        controller.pause().stop().destroy()
    }
}
