/*
 * Serves the app's web/ assets over HTTP on a local port. start opens the socket once and runs an
 * accept loop on its own thread, and serve answers each connection on a thread of its own. stop
 * closes the socket, which ends the loop, so a later start can open a new one.
 */
package com.dalledex.dj

import android.content.Context
import android.content.res.AssetManager
import android.util.Log
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.net.URLConnection
import kotlin.concurrent.thread

/**
 * Local fallback server: serves the app's assets under web/ over HTTP.
 */
object HttpServer {

    private var serverSocket: ServerSocket? = null

    @Synchronized
    fun start(port: Int, context: Context, onReady: (String) -> Unit) {
        if (serverSocket == null) {
            val socket = try {
                ServerSocket(port)
            } catch (e: IOException) {
                Log.w("DalledexDJ", "Local server could not open port $port: ${e.message}")
                onReady(MainActivity.FALLBACK_URL)
                return
            }
            serverSocket = socket
            val assets = context.assets
            thread(name = "DalledexHttpServer") {
                while (!socket.isClosed) {
                    // Closing the socket in stop makes accept throw, which breaks this loop and
                    // ends the thread.
                    val client = try { socket.accept() } catch (_: IOException) { break }
                    thread(name = "DalledexHttpClient") { serve(client, assets) }
                }
            }
        }
        // This is reached both after a fresh start and when a server is already running, so a
        // repeated call only reports the URL again.
        onReady(MainActivity.PRIMARY_URL)
    }

    @Synchronized
    fun stop() {
        try { serverSocket?.close() } catch (_: IOException) {}
        serverSocket = null
    }

    private fun serve(client: Socket, assets: AssetManager) = client.use {
        try {
            val reader = it.getInputStream().bufferedReader()
            // For "GET /app.js?v=2 HTTP/1.1" the second token gives /app.js. A connection closed
            // before sending anything yields null, and so the path /.
            val path = reader.readLine()?.split(' ')?.getOrNull(1)?.substringBefore('?') ?: "/"
            while (!reader.readLine().isNullOrEmpty()) { /* skip headers */ }
            val name = "web" + if (path == "/") "/index.html" else path
            // Any IOException from opening the asset, such as a missing file, becomes the 404
            // reply.
            val body = try { assets.open(name).use { s -> s.readBytes() } } catch (_: IOException) { null }
            val status = if (body != null) "200 OK" else "404 Not Found"
            val type = if (body != null) URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream" else "text/plain"
            val bytes = body ?: "Not found".toByteArray()
            it.getOutputStream().apply {
                write("HTTP/1.1 $status\r\nContent-Type: $type\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\n\r\n".toByteArray())
                write(bytes)
                flush()
            }
        } catch (e: IOException) {
            Log.w("DalledexDJ", "Local server request failed: ${e.message}")
        }
    }
}
