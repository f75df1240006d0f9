// Stand-in for the GitHub release API and download host, on 127.0.0.1.
package com.mellemex.stubs

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest

/**
 * Stand-in for GitHub's release API and download host: a local HTTP server that serves, for an
 * APK file and a tag, `releases/latest` (tag, name, notes with the file's SHA-256, the asset) and
 * the file itself. Point the app at it with the system property `mellemex.update.api` = [apiUrl].
 */
class ReleaseServer(private val apk: File, private val tag: String, private val notes: String = "## Changes\n- Release $tag") {
    /** The asset is published as an .apk, whatever the file's own name. */
    private val asset = apk.name.substringBeforeLast('.') + ".apk"
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val base get() = "http://127.0.0.1:${server.address.port}"
    val apiUrl get() = "$base/releases/latest"

    init {
        server.createContext("/releases/latest") { x ->
            val sha = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
            val a = JSONObject().put("name", asset).put("size", apk.length()).put("browser_download_url", "$base/download/$asset")
            val body = JSONObject().put("tag_name", tag).put("name", "Player $tag").put("draft", false).put("prerelease", false)
                .put("body", "$notes\n\nAPK SHA-256: `$sha`").put("assets", JSONArray().put(a)).toString().toByteArray()
            x.responseHeaders.add("Content-Type", "application/json")
            x.sendResponseHeaders(200, body.size.toLong()); x.responseBody.use { it.write(body) }
        }
        server.createContext("/download/") { x ->
            if (x.requestURI.path.substringAfterLast('/') != asset) { x.sendResponseHeaders(404, -1); x.close(); return@createContext }
            x.sendResponseHeaders(200, apk.length()); x.responseBody.use { o -> apk.inputStream().use { it.copyTo(o) } }
        }
    }

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)
}
