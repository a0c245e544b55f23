/*
 * Hosts a full-screen WebView for the Dalledex web player and decides which server the page is
 * loaded from. On create, a server URL in the launch intent's data is health-checked before it is
 * saved and loaded. Otherwise the saved or built-in central URL is loaded at once and checked in
 * the background. With no URL at all, discovery tries the configured URL and then the bootstrap
 * config endpoints, and the local fallback server is started only when both fail. activeApiBase
 * records the chosen base and autoPlayRequested records pending auto-play; both are read by the
 * window.Android bridge, and auto-play is injected after each finished page load.
 */
package com.dalledex.dj

import android.app.Activity
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

class MainActivity : Activity() {

    companion object {
        /**
         * getConnectionMode reports "local-fallback" exactly when activeApiBase equals
         * PRIMARY_URL, the loopback base built from this port.
         */
        const val PORT = 8856
        const val PRIMARY_URL = "http://localhost:$PORT"
        const val FALLBACK_URL = "file:///android_asset/web/index.html"

        // Current activity, or null once it is destroyed
        var instance: MainActivity? = null
    }

    private lateinit var webView: WebView
    private var powerReceiver: PowerReceiver? = null
    /**
     * Starts as the loopback URL. It is replaced whenever a central server is loaded and reset by
     * startLocalFallback, and the bridge reads it from its own thread.
     */
    private var activeApiBase: String = PRIMARY_URL
    /**
     * Marked volatile so that a write from one thread is seen by reads on the UI thread and on the
     * bridge thread. After onCreate it is only ever set to true.
     */
    @Volatile private var autoPlayRequested = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before any other setup and cleared in onDestroy, so the static reference exists only
        // while this activity is alive.
        instance = this

        // requestWindowFeature must run before setContentView, so the title request happens only
        // here and not on later calls.
        setupFullScreen(true)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webview)
        Log.d("DalledexDJ", "MainActivity created; automotive=${packageManager.hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE)}")
        // The client, bridge and settings are attached before any URL is loaded, so the first
        // onPageFinished already triggers auto-play.
        setupWebView()
        registerPowerReceiver()
        // Auto-play on start follows the boot/start auto-play preference.
        val bootPlaybackEnabled = isBootAutoplayEnabled()
        // The intent extra is ORed in, but the result is ANDed with the preference, so it always
        // equals the preference. With the extra true and the preference false the result is false;
        // with no extra and the preference true (the default) it is true.
        autoPlayRequested = ((intent?.getBooleanExtra("dalledex_autoplay", false) == true) || bootPlaybackEnabled) && bootPlaybackEnabled
        if (autoPlayRequested) {
            val autoReason = intent?.getStringExtra("dalledex_autoplay_reason") ?: "launch-or-resume"
            Log.d("DalledexDJ", "Auto-play requested on create: $autoReason")
        }

        // Ứng dụng luôn ưu tiên kết nối đến máy chủ (Server).
        val startServerUrl = getServerUrlFromIntent(intent).ifBlank { getCentralServerUrl() }
        // When the intent carries a valid URL, startServerUrl equals it, so the intent takes
        // priority over the saved or resource URL. With no intent URL and nothing configured,
        // startServerUrl is "" and discovery runs.
        if (getServerUrlFromIntent(intent).isNotBlank()) {
            loadServerFromIntent(startServerUrl)
        } else if (startServerUrl.isNotBlank()) {
            loadCentralServer(startServerUrl)
        } else {
            // No server configured: try discovery, then the local fallback server
            discoverCentralOrFallback()
        }
    }

    private fun normalizeServerUrl(raw: String?): String {
        val cleaned = raw?.trim()?.trimEnd('/') ?: ""
        if (cleaned.isBlank()) return ""
        return try {
            val parsed = URL(cleaned)
            if (parsed.protocol.lowercase() !in listOf("http", "https")) ""
            else cleaned
        } catch (_: Exception) {
            ""
        }
    }

    private fun getCentralServerUrl(): String {
        val fromResource = normalizeServerUrl(getString(R.string.central_server_url))
        val prefs = getSharedPreferences("dalledex_dj", MODE_PRIVATE)
        val fromPrefs = normalizeServerUrl(prefs.getString("central_server_url", ""))
        // The saved preference wins over the resource value. Both are normalized, so an invalid
        // saved value falls back to the resource.
        return if (fromPrefs.isNotBlank()) fromPrefs else fromResource
    }

    private fun getServerUrlFromIntent(sourceIntent: android.content.Intent?): String {
        val data = sourceIntent?.data ?: return ""
        // The Elvis operator falls through only on a missing parameter. An empty "url=" yields ""
        // without "server" being tried.
        val fromQuery = normalizeServerUrl(data.getQueryParameter("url") ?: data.getQueryParameter("server"))
        if (fromQuery.isNotBlank()) return fromQuery
        return ""
    }

    /**
     * Loads the page immediately, without waiting for a health check. The background check may
     * later replace the page through discovery.
     */
    private fun loadCentralServer(url: String) {
        val normalizedUrl = normalizeServerUrl(url)
        Log.d("DalledexDJ", "Loading central server: $normalizedUrl")
        if (normalizedUrl.isBlank()) {
            discoverCentralOrFallback()
            return
        }
        activeApiBase = normalizedUrl
        webView.loadUrl(normalizedUrl)
        checkCentralOrDiscoverOrFallback(normalizedUrl)
    }

    // A server named by an intent is saved and loaded only once it answers as a Dalledex server.
    private fun loadServerFromIntent(url: String) {
        // Unlike loadCentralServer, nothing is saved or loaded until the health check passes. A
        // failing URL leads to discovery instead.
        thread(name = "CentralServerHealth") {
            if (!isDalledexServer(url, timeoutMs = 4500)) discoverCentralOrFallback()
            else runOnUiThread {
                saveCentralServerUrl(url)
                activeApiBase = url
                webView.loadUrl(url)
            }
        }
    }

    private fun getBootstrapConfigUrls(): List<String> {
        return try {
            getString(R.string.bootstrap_config_urls)
                .split(',')
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .mapNotNull { raw ->
                    val normalized = normalizeServerUrl(raw)
                    if (normalized.isBlank()) null
                    else if (normalized.endsWith(".json") || normalized.endsWith("/api/config")) normalized
                    else "$normalized/api/config"
                }
                .distinct()
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * This is a blocking network call, so it is only invoked from worker threads or bridge calls.
     * A non-2xx response leaves the body empty and returns "".
     */
    private fun fetchServerUrlFromConfig(configUrl: String, timeoutMs: Int = 2500): String {
        return try {
            val conn = (URL(configUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                setRequestProperty("Accept", "application/json")
                setRequestProperty("bypass-tunnel-reminder", "true")
            }
            val code = conn.responseCode
            // readText reads the whole body, and only its first 4096 characters are searched.
            val body = if (code in 200..299) conn.inputStream.bufferedReader().use { it.readText().take(4096) } else ""
            conn.disconnect()
            if (body.isBlank()) return ""
            // Keys are tried in this order. For each, the first matching value must also pass
            // isDalledexServer with the same timeout, so one config can cost up to four
            // health-check timeouts.
            val keys = listOf("publicBaseUrl", "preferredBaseUrl", "serverUrl", "centralServerUrl")
            for (key in keys) {
                val match = Regex("\"" + key + "\"\\s*:\\s*\"(https?://[^\"]+)\"").find(body)
                val candidate = normalizeServerUrl(match?.groupValues?.getOrNull(1))
                if (candidate.isNotBlank() && isDalledexServer(candidate, timeoutMs)) return candidate
            }
            ""
        } catch (e: Exception) {
            Log.w("DalledexDJ", "Fetch bootstrap config failed: ${e.message}")
            ""
        }
    }

    /**
     * Config URLs are fetched in order, and the first verified server stops the loop. The
     * remaining configs are never requested.
     */
    private fun discoverFromBootstrapConfigs(): String {
        getBootstrapConfigUrls().forEach { configUrl ->
            val discovered = fetchServerUrlFromConfig(configUrl)
            if (discovered.isNotBlank()) return discovered
        }
        return ""
    }

    /**
     * Defaults to true when the key has never been written.
     */
    private fun isBootAutoplayEnabled(): Boolean {
        return getSharedPreferences("dalledex_dj", MODE_PRIVATE)
            .getBoolean("boot_autoplay_enabled", true)
    }

    /**
     * apply writes to disk asynchronously, but the in-memory value changes at once, so a following
     * isBootAutoplayEnabled call already sees it.
     */
    private fun setBootAutoplayEnabled(enabled: Boolean) {
        getSharedPreferences("dalledex_dj", MODE_PRIVATE)
            .edit()
            .putBoolean("boot_autoplay_enabled", enabled)
            .apply()
        Log.d("DalledexDJ", "Boot/start auto-play preference set to $enabled")
    }

    /**
     * Invalid input returns false and leaves any stored URL untouched.
     */
    private fun saveCentralServerUrl(url: String): Boolean {
        val normalized = normalizeServerUrl(url)
        if (normalized.isBlank()) return false
        getSharedPreferences("dalledex_dj", MODE_PRIVATE)
            .edit()
            .putString("central_server_url", normalized)
            .apply()
        return true
    }

    /**
     * With the key removed, getCentralServerUrl falls back to the resource value.
     */
    private fun clearCentralServerUrl() {
        getSharedPreferences("dalledex_dj", MODE_PRIVATE)
            .edit()
            .remove("central_server_url")
            .apply()
    }

    /**
     * activeApiBase is reset first, so the bridge reports "local-fallback" even before the
     * callback delivers a URL. That URL is then loaded on the UI thread.
     */
    private fun startLocalFallback() {
        activeApiBase = PRIMARY_URL
        Log.d("DalledexDJ", "Starting local fallback server")
        HttpServer.start(PORT, this) { url ->
            runOnUiThread {
                Log.d("DalledexDJ", "Loading local fallback: $url")
                webView.loadUrl(url)
            }
        }
    }

    /**
     * Sends a GET to base + /api/health and returns true only for a 2xx response whose first 512
     * characters contain "status":"ok" written without spaces and the text "songs". For example,
     * {"status":"ok","songs":12} passes, while {"status": "ok"} fails. Any exception returns
     * false.
     */
    private fun isDalledexServer(baseUrl: String, timeoutMs: Int = 900): Boolean {
        return try {
            val normalizedBase = normalizeServerUrl(baseUrl)
            if (normalizedBase.isBlank()) return false
            val conn = (URL("$normalizedBase/api/health").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                setRequestProperty("Accept", "application/json")
                setRequestProperty("bypass-tunnel-reminder", "true")
            }
            val code = conn.responseCode
            val body = if (code in 200..299) conn.inputStream.bufferedReader().use { it.readText().take(512) } else ""
            conn.disconnect()
            code in 200..299 && body.contains("\"status\":\"ok\"") && body.contains("songs")
        } catch (_: Exception) {
            false
        }
    }

    /**
     * A passing check does nothing and the loaded page stays. Only a failure starts discovery.
     */
    private fun checkCentralOrDiscoverOrFallback(url: String) {
        thread(name = "CentralServerHealth") {
            if (!isDalledexServer(url, timeoutMs = 4500)) discoverCentralOrFallback()
        }
    }

    /**
     * Blocking. The configured URL is tried first with a 1.8 s timeout, then the bootstrap configs
     * are tried. It returns "" when neither yields a verified server.
     */
    private fun discoverCentralServer(): String {
        val configured = getCentralServerUrl()
        if (configured.isNotBlank() && isDalledexServer(configured, timeoutMs = 1800)) return configured

        val discoveredFromConfig = discoverFromBootstrapConfigs()
        if (discoveredFromConfig.isNotBlank()) return discoveredFromConfig

        return ""
    }

    /**
     * A discovered server is saved, so the next launch loads it directly. When nothing is found,
     * the local fallback server starts.
     */
    private fun discoverCentralOrFallback() {
        thread(name = "DalledexAutoDiscover") {
            val discoveredUrl = discoverCentralServer()
            runOnUiThread {
                if (discoveredUrl.isNotBlank()) {
                    Log.d("DalledexDJ", "Auto discovered central server: $discoveredUrl")
                    saveCentralServerUrl(discoveredUrl)
                    activeApiBase = discoveredUrl
                    webView.loadUrl(discoveredUrl)
                } else {
                    Log.d("DalledexDJ", "No central server discovered, using local fallback")
                    startLocalFallback()
                }
            }
        }
    }

    /**
     * onResume calls this without the title request, because window features cannot be requested
     * once content has been set.
     */
    private fun setupFullScreen(requestNoTitle: Boolean = false) {
        if (requestNoTitle) {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
        }
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        )
        // FLAG_KEEP_SCREEN_ON keeps the display awake while this window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun setupWebView() {
        WebView.setWebContentsDebuggingEnabled(true)

        webView.setBackgroundColor(Color.rgb(11, 18, 32))

        webView.settings.apply {
            // Cached resources are used whenever present, even if stale, and the network is used
            // only on a cache miss.
            cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            domStorageEnabled = true
            databaseEnabled = true
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            useWideViewPort = true
            loadWithOverviewMode = true
            // Lets the injected auto-play script start media without a user tap.
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            allowFileAccess = true
            allowContentAccess = true
            blockNetworkImage = false
            loadsImagesAutomatically = true
        }

        // Add JavaScript interface for communication
        webView.addJavascriptInterface(WebAppInterface(), "Android")

        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
                super.onPageStarted(view, url, favicon)
                Log.d("DalledexDJ", "WebView page started: $url")
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                Log.d("DalledexDJ", "WebView page finished: $url")
                // Runs on every finished page, including reloads and server switches, so auto-play
                // fires again after each load while the flag and the preference hold.
                triggerAutoPlay(view)
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                // Only failures of the top-level document are logged; errors for sub-resources are
                // ignored here.
                if (request?.isForMainFrame == true) {
                    Log.e("DalledexDJ", "WebView main-frame error: ${error?.errorCode} ${error?.description} url=${request.url}")
                }
            }

            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                super.onReceivedHttpError(view, request, errorResponse)
                if (request?.isForMainFrame == true) {
                    Log.e("DalledexDJ", "WebView main-frame HTTP error: ${errorResponse?.statusCode} ${errorResponse?.reasonPhrase} url=${request.url}")
                }
            }

            // Returning false lets the WebView load the URL itself rather than handing it to
            // another app.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // Keep navigation inside the WebView
                return false
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: android.webkit.ConsoleMessage?): Boolean {
                consoleMessage?.let {
                    Log.d("DalledexDJ", "JS console ${it.messageLevel()} ${it.sourceId()}:${it.lineNumber()} ${it.message()}")
                }
                // Returning true marks the console message as handled.
                return true
            }
        }
    }

    private fun triggerAutoPlay(view: WebView?) {
        if (view == null) return

        // Because autoPlayRequested stays true once set, the preference check is what stops
        // auto-play on later loads.
        val shouldAutoPlay = autoPlayRequested && isBootAutoplayEnabled()
        if (shouldAutoPlay) {
            // Inject JavaScript to trigger auto-play.
            val js = """
            (function() {
                try {
                    var opts = { force: ${autoPlayRequested}, source: 'android-webview' };
                    if (typeof window.autoPlay === 'function') {
                        window.autoPlay({ force: opts.force, source: opts.source, attempts: 12, delay: 500 });
                    }
                    console.log('[DalledexDJ] Auto-play requested, force=' + opts.force);
                } catch(e) { console.error('[DalledexDJ] Auto-play error:', e); }
            })();
        """.trimIndent()

            // The interpolated force value is always true here, since this branch requires
            // autoPlayRequested.
            view.evaluateJavascript(js, null)

            // Try once more after pending WebView startup work settles.
            view.postDelayed({
                // The script runs a second time 3 s later, so a page that defines window.autoPlay
                // late still receives the call. A page that handles both calls sees it twice.
                view.evaluateJavascript(js, null)
            }, 3000)
        }
    }

    override fun onNewIntent(intent: android.content.Intent?) {
        super.onNewIntent(intent)
        // Replacing the stored intent lets later getIntent calls see this one rather than the
        // launch intent.
        this.intent = intent
        // An extra that is false or absent never clears an earlier request.
        if (intent?.getBooleanExtra("dalledex_autoplay", false) == true && isBootAutoplayEnabled()) {
            autoPlayRequested = true
            val reason = intent.getStringExtra("dalledex_autoplay_reason") ?: "new-intent"
            Log.d("DalledexDJ", "Auto-play requested on new intent: $reason")
        }
        val urlFromIntent = getServerUrlFromIntent(intent)
        if (urlFromIntent.isNotBlank()) {
            loadServerFromIntent(urlFromIntent)
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-assert fullscreen in case system bars were revealed
        setupFullScreen()
    }

    /**
     * At the start of history this does nothing, and the activity is never finished by the back
     * key.
     */
    override fun onBackPressed() {
        // Navigate back in WebView history if possible
        if (webView.canGoBack()) {
            webView.goBack()
        }
        // Don't finish the activity
    }

    override fun onDestroy() {
        // Any exception from unregistering, such as when registration was skipped, is ignored.
        try { unregisterReceiver(powerReceiver) } catch (_: Exception) {}
        instance = null
        HttpServer.stop()
        // Guards against onDestroy running before onCreate assigned the WebView. The view is
        // removed from its parent before destroy is called.
        if (::webView.isInitialized) {
            // Detach before destroying
            try {
                (webView.parent as? ViewGroup)?.removeView(webView)
                webView.stopLoading()
                webView.destroy()
            } catch (e: Exception) {
                Log.w("DalledexDJ", "WebView destroy error", e)
            }
        }
        super.onDestroy()
    }

    /**
     * Requests auto-play when the boot/start auto-play preference allows it.
     * The script is only injected once the WebView exists.
     */
    fun requestAutoResume(reason: String = "car-power") {
        // When the preference is off, the flag is left unchanged and nothing is injected.
        if (!isBootAutoplayEnabled()) {
            Log.d("DalledexDJ", "Auto resume ignored because boot/start auto-play is disabled: $reason")
            return
        }
        autoPlayRequested = true
        Log.d("DalledexDJ", "Auto resume requested: $reason")
        // Without a WebView the flag stays set, so the first onPageFinished performs the auto-play
        // instead.
        if (!::webView.isInitialized) return
        // The caller may be on any thread, while evaluateJavascript needs the UI thread.
        runOnUiThread {
            triggerAutoPlay(webView)
        }
    }

    /**
     * Pauses playback in the page, e.g. when power is disconnected.
     */
    fun stopPlayback() {
        // Unlike requestAutoResume, this does not switch threads, so callers must already be on
        // the UI thread.
        if (!::webView.isInitialized) return
        // The script prefers Player.pauseForSystem, then Player.pause, and otherwise pauses every
        // audio and video element. Script errors are swallowed in the page.
        val js = """
            (function() {
                try {
                    if (typeof window.DalledexApp !== 'undefined' && window.DalledexApp.Player) {
                        if (typeof window.DalledexApp.Player.pauseForSystem === 'function') {
                            window.DalledexApp.Player.pauseForSystem('power-disconnected');
                        } else {
                            window.DalledexApp.Player.pause();
                        }
                    } else {
                        var audios = document.querySelectorAll('audio, video');
                        audios.forEach(function(m) { m.pause(); });
                    }
                } catch(e) {}
            })();
        """.trimIndent()
        webView.evaluateJavascript(js, null)
    }

    private fun registerPowerReceiver() {
        powerReceiver = PowerReceiver()
        val filter = IntentFilter().apply {
            addAction(android.content.Intent.ACTION_POWER_DISCONNECTED)
            addAction(android.content.Intent.ACTION_POWER_CONNECTED)
        }
        try {
            // Android 13 (TIRAMISU) adds the overload that takes an export flag; older releases
            // use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(powerReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                registerReceiver(powerReceiver, filter)
            }
        } catch (e: Exception) {
            // A failed registration is not fatal; continue without the receiver.
            Log.w("DalledexDJ", "Power receiver registration skipped", e)
            // Clearing the field keeps the failed receiver from being referenced later.
            powerReceiver = null
        }
    }

    /**
     * JavaScript interface exposed to WebView as window.Android
     * Allows JS to call native methods
     */
    inner class WebAppInterface {
        @JavascriptInterface
        fun getAppVersion(): String = "3.2.0"

        @JavascriptInterface
        fun isCarMode(): Boolean {
            // Always reports car mode, whatever the device features are.
            return true
        }

        @JavascriptInterface
        fun shouldAutoPlayOnLaunch(): Boolean = autoPlayRequested && isBootAutoplayEnabled()

        @JavascriptInterface
        fun getBootAutoplayEnabled(): Boolean = isBootAutoplayEnabled()

        @JavascriptInterface
        fun setBootAutoplayEnabled(enabled: Boolean) {
            // The outer-class qualifier is needed; an unqualified call would resolve to this
            // bridge method and recurse.
            this@MainActivity.setBootAutoplayEnabled(enabled)
        }

        @JavascriptInterface
        fun getApiBase(): String = activeApiBase

        @JavascriptInterface
        fun getConfiguredServerUrl(): String = getCentralServerUrl()

        @JavascriptInterface
        fun autoDiscoverServerUrl(): String {
            // Bridge calls run off the UI thread, so this may block for several network timeouts.
            // The result is returned only; it is neither saved nor loaded.
            return discoverCentralServer()
        }

        @JavascriptInterface
        fun autoFetchPublicServerUrl(): String {
            // Checks only the bootstrap configs and skips the configured URL. The result is not
            // saved.
            return discoverFromBootstrapConfigs()
        }

        @JavascriptInterface
        fun getConnectionMode(): String {
            return if (activeApiBase == PRIMARY_URL) "local-fallback" else "central"
        }

        /**
         * Saves the URL and updates activeApiBase without reloading the page or checking its
         * health.
         */
        @JavascriptInterface
        fun setConfiguredServerUrl(url: String?): Boolean {
            val normalized = normalizeServerUrl(url)
            if (normalized.isBlank()) return false
            val saved = saveCentralServerUrl(normalized)
            if (saved) activeApiBase = normalized
            return saved
        }

        /**
         * The URL is saved before it is verified. If the background check fails, discovery runs
         * and may replace both the page and the saved URL.
         */
        @JavascriptInterface
        fun reloadWithServerUrl(url: String?): Boolean {
            val normalized = normalizeServerUrl(url)
            if (normalized.isBlank()) return false
            saveCentralServerUrl(normalized)
            activeApiBase = normalized
            runOnUiThread {
                webView.loadUrl(normalized)
                checkCentralOrDiscoverOrFallback(normalized)
            }
            return true
        }

        @JavascriptInterface
        fun clearConfiguredServerUrl(): Boolean {
            // Only the saved preference is removed, so a non-empty resource URL is still used on
            // the next launch.
            clearCentralServerUrl()
            // The local fallback starts on the UI thread, even though this bridge call arrives on
            // another thread.
            runOnUiThread { startLocalFallback() }
            return true
        }

        @JavascriptInterface
        fun notifyReady(msg: String?) {
            Log.d("DalledexDJ", "Web ready: $msg")
        }

        @JavascriptInterface
        fun log(msg: String?) {
            Log.d("DalledexDJ", "$msg")
        }
    }
}
