/*
 * Checks for a newer release of the app, downloads its APK and checks the file before
 * installation. fetchLatest asks the GitHub release API first and parses the reply with
 * parseRelease. Only when that call throws does it walk MIRRORS, reading each mirror's latest.json
 * through parseDist. Both parsers yield a Release whose ordered apkUrls feed download, which tries
 * each URL in turn through downloadOne and compares the SHA-256 when one is known. verify then
 * compares the file's package name, version code and signing certificates against the installed
 * app. All network and file work here blocks the calling thread.
 */
package com.mellemex.player.update

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import com.mellemex.player.R
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * 应用内更新。先查 GitHub release，不可达时回退 jsDelivr 镜像链（dist 分支的 latest.json）。
 *
 * 安装前校验：
 *  1. 包名 + versionCode 必须同包且更新（防降级 + 禁跨包）。
 *  2. 签名证书必须等于当前已装包（禁换签名）。
 *
 * 完整性：有 sha256（notes 里 `APK SHA-256: xxx` 或清单里的 sha256）时，下载后必须一致，否则换下一个源。
 */
object Updater {
    const val REPO = "example-owner/duoplayer"
    const val RELEASES_PAGE = "https://github.com/$REPO/releases"
    const val MIRROR_PAGE = "https://cdn.jsdelivr.net/gh/$REPO@dist/"

    /**
     * Both parsers always put at least one URL into apkUrls, so apkUrl has an element to return.
     */
    data class Release(
        val tag: String,
        val title: String,
        val notes: String,
        val apkName: String,
        val apkSize: Long,
        /** 下载候选，按顺序逐个尝试。 */
        val apkUrls: List<String>,
        /** APK SHA-256（小写 hex）；null=未知 → 跳过完整性校验。 */
        val sha256: String? = null,
        /** 数据来源（"GitHub" 或镜像域名）。 */
        val source: String = ""
    ) { val apkUrl: String get() = apkUrls.first() }

    /** 镜像链（jsDelivr dist → fastly → testingcf）。 */
    val MIRRORS = listOf(
        "https://cdn.jsdelivr.net/gh/$REPO@dist/",
        "https://fastly.jsdelivr.net/gh/$REPO@dist/",
        "https://testingcf.jsdelivr.net/gh/$REPO@dist/"
    )

    /** 版本号拆成数字段：去掉前缀 v/V，按 . - _ 分段，每段取开头的数字，遇到空段即止。 */
    fun parseVersion(s: String): List<Int> =
        s.trim().removePrefix("v").removePrefix("V")
            .split('.', '-', '_')
            .map { part -> part.takeWhile { it.isDigit() } }
            .takeWhile { it.isNotEmpty() }
            .map { it.toInt() }

    /** remote 是否比 current 新；缺失的段按 0 比较。 */
    fun isNewer(remote: String, current: String): Boolean {
        // parseVersion stops at the first segment with no leading digit, so "1.2.3-beta" becomes
        // [1,2,3] and "2.0rc1" becomes [2,0].
        val r = parseVersion(remote)
        val c = parseVersion(current)
        // A remote tag with no leading digits, such as "latest", yields an empty list and is never
        // newer; an empty current list compares as all zeros.
        if (r.isEmpty()) return false
        // Segments compare as numbers, not strings: [1,10] against [1,9] returns true at index 1,
        // while [1,2] against [1,2,0] finds no difference and returns false.
        for (i in 0 until maxOf(r.size, c.size)) {
            val a = r.getOrElse(i) { 0 }
            val b = c.getOrElse(i) { 0 }
            if (a != b) return a > b
        }
        return false
    }

    /** Fetch the latest release metadata: GitHub first, then the mirror chain (jsDelivr dist → fastly → testingcf). */
    fun fetchLatest(): Release? {
        // GitHub 优先；返回 null 只发生在 404（无任何 release）——此时不回退 dist。
        val gh = runCatching { fetchGitHub() }
        gh.getOrNull()?.let { return it }               // 拿到 release
        // A successful null also comes from parseRelease when the latest release is a draft or
        // prerelease, or has no asset ending in .apk; those cases skip the mirrors as well.
        if (gh.isSuccess) return null                   // 404：无 release，不回退 dist
        // GitHub 失败（不可达/限流等）→ 镜像 dist 兜底
        for (base in MIRRORS) runCatching { fetchDist(base) }.getOrNull()?.let { return it }
        // Reached only when GitHub threw, so exceptionOrNull is non-null here; mirror failures are
        // swallowed by runCatching and only the GitHub cause is reported.
        throw gh.exceptionOrNull()!!                    // 全失败 → 抛 GitHub 的原因
    }

    private fun fetchGitHub(): Release? {
        // API_LATEST is a getter, so the system property is read again on each call.
        val c = open(API_LATEST, 8000, 10000)   // 短超时，不可达时尽快回退镜像
        try {
            c.setRequestProperty("Accept", "application/vnd.github+json")
            // Reading responseCode sends the request; only 200 reaches body parsing, and every
            // thrown code makes fetchLatest fall back to the mirrors.
            when (c.responseCode) {
                200 -> {}
                404 -> return null   // 尚无 release
                429, 403 -> throw UpdateException(R.string.upd_err_rate_limited)   // 限流 → 上层回退镜像
                else -> throw UpdateException(R.string.upd_err_http, c.responseCode.toString())
            }
            val text = c.inputStream.bufferedReader().use { it.readText() }
            return parseRelease(text)
        } finally { c.disconnect() }
    }

    /** 镜像上的 latest.json 清单。 */
    private fun fetchDist(base: String): Release? {
        // ?t=分钟级参数，绕过 CDN 对 latest.json 的缓存
        val c = open(base + "latest.json?t=" + System.currentTimeMillis() / 60000, 8000, 10000)
        try {
            // The t parameter is the current minute, so requests within the same minute share one
            // URL. Any non-200 throws and fetchLatest moves on to the next mirror.
            if (c.responseCode != 200) throw UpdateException(R.string.upd_err_http, c.responseCode.toString())
            val text = c.inputStream.bufferedReader().use { it.readText() }
            // base is passed on so the mirror that answered goes first in the URL list.
            return parseDist(text, base)
        } finally { c.disconnect() }
    }

    fun download(ctx: Context, r: Release, progress: (done: Long, total: Long, source: String) -> Unit): File {
        val dir = File(ctx.cacheDir, ApkProvider.DIR).apply { mkdirs() }
        // Every file already in the directory is deleted, including older APKs and leftover .part
        // files, so only this download remains.
        dir.listFiles()?.forEach { it.delete() }
        val out = File(dir, "duoplayer-${r.tag}.apk")
        // 多源兜底：一个失败 → 换下一个候选
        var lastErr: IOException = UpdateException(R.string.upd_err_download, "-")
        for (u in r.apkUrls) {
            try {
                downloadOne(u, r, out, progress)
                // 完整性：有 SHA 就必须一致，否则删掉换下一个源
                if (r.sha256 != null && sha256(out) != r.sha256) {
                    out.delete(); lastErr = UpdateException(R.string.upd_err_sha); continue   // 换源
                }
                return out
            } catch (e: IOException) { lastErr = e }
        }
        throw lastErr
    }

    private fun downloadOne(startUrl: String, r: Release, out: File,
                            progress: (done: Long, total: Long, source: String) -> Unit) {
        // The body goes to a .part file that is renamed only after the stream ends, so out exists
        // only after a complete transfer.
        val tmp = File(out.path + ".part")
        // 手动跟随重定向（HttpURLConnection 不跟跨协议跳转），最多 5 跳；相对 Location 按当前 URL 解析。
        var url: String = startUrl
        val hops = 5
        var conn: HttpURLConnection? = null
        for (i in 0 until hops) {
            // Each hop opens a fresh connection with automatic redirects off, so this loop handles
            // every 3xx response itself.
            val c = open(url, 10000, 30000).also { it.instanceFollowRedirects = false }
            val code = c.responseCode
            if (code in 300..399) {
                val loc = c.getHeaderField("Location") ?: throw UpdateException(R.string.upd_err_redirect)
                url = URL(URL(url), loc).toString()   // 处理相对 Location
                c.disconnect(); continue
            }
            if (code != 200) { c.disconnect(); throw UpdateException(R.string.upd_err_download, code.toString()) }
            conn = c; break   // 200 → 最终
        }
        // conn stays null when all five responses were redirects, which is reported as too many
        // redirects.
        val c = conn ?: throw UpdateException(R.string.upd_err_redirects)
        // The host shown is that of the starting candidate, not of the server that answered after
        // redirects.
        val source = URL(startUrl).host   // 当前源，进度据此展示
        // Without a length header contentLengthLong is -1, so the metadata size is used, which may
        // itself be 0.
        val total = c.contentLengthLong.takeIf { it > 0 } ?: r.apkSize  // 无 content-length → 用 release 的 apkSize
        c.inputStream.use { input ->
            FileOutputStream(tmp).use { output ->
                val buf = ByteArray(64 * 1024)
                var done = 0L; var lastReport = 0L
                progress(0, total, source)
                while (true) {
                    val n = input.read(buf); if (n < 0) break
                    output.write(buf, 0, n); done += n
                    // The gap must strictly exceed 128 KiB: with full 64 KiB reads, a 300 KiB body
                    // reports 0, 192 KiB and 300 KiB.
                    if (done - lastReport > 128 * 1024) { progress(done, total, source); lastReport = done }
                }
                progress(done, total, source)
            }
        }
        c.disconnect()
        // renameTo signals failure by returning false; turning that into an IOException lets
        // download try the next source.
        if (!tmp.renameTo(out)) throw UpdateException(R.string.upd_err_save)
    }

    fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        // The file is read in 64 KiB chunks, so the whole APK is never held in memory.
        f.inputStream().use { s -> val b = ByteArray(64 * 1024); while (true) { val n = s.read(b); if (n < 0) break; md.update(b, 0, n) } }
        // Each byte becomes two lowercase hex digits, giving the 64 characters compared in
        // download.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * 安装前校验：包名 + versionCode（防降级 + 禁跨包）+ 签名证书（禁换签名）。
     * 返回 null=通过；非 null=拒绝原因的字符串资源 id。
     */
    fun verify(ctx: Context, apk: File): Int? {
        val pm = ctx.packageManager
        // A null here means the file could not be parsed as a package.
        val info = pm.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNING_CERTIFICATES)
            ?: return R.string.upd_err_damaged
        val current = pm.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNING_CERTIFICATES)

        if (info.packageName != ctx.packageName) return R.string.upd_err_wrong_pkg
        // The new version code must be strictly greater, so reinstalling the same version is
        // rejected too.
        if (versionCode(info) <= versionCode(current)) return R.string.upd_err_not_newer

        // Certificates are compared as sets of their hex strings, so signer order does not matter
        // but every signer must match.
        val newSigs = signatures(info).map { it.toCharsString() }.toSet()
        val curSigs = signatures(current).map { it.toCharsString() }.toSet()
        // 签名集必须非空且与已装包完全一致；拿不到签名按不一致拒绝。
        if (newSigs.isEmpty() || newSigs != curSigs) return R.string.upd_err_signature
        return null
    }

    /**
     * A missing signingInfo yields an empty list, which verify rejects as a signature mismatch.
     */
    private fun signatures(p: PackageInfo): List<android.content.pm.Signature> =
        p.signingInfo?.apkContentsSigners?.toList() ?: emptyList()

    private fun versionCode(p: PackageInfo): Long = p.longVersionCode

    /** 当前已装版本名，用于"已是最新"。 */
    fun currentVersionName(ctx: Context): String =
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "0"

    /* ---------- parsing helpers ---------- */

    /** GitHub /releases/latest 一条 release → Release（取首个 .apk 资产；draft/prerelease 跳过）。 */
    fun parseRelease(json: String): Release? {
        val o = JSONObject(json)
        // optBoolean returns false for absent keys, so a release without these flags is accepted.
        if (o.optBoolean("draft") || o.optBoolean("prerelease")) return null
        val assets = o.optJSONArray("assets") ?: return null
        for (i in 0 until assets.length()) {
            val a = assets.getJSONObject(i)
            val name = a.optString("name")
            // The suffix check ignores case, and the first matching asset is the one used.
            if (!name.endsWith(".apk", true)) continue
            val notes = o.optString("body").trim()
            val tag = o.optString("tag_name")
            val title = o.optString("name").ifEmpty { o.optString("tag_name") }
            val size = a.optLong("size")
            val ghUrl = a.optString("browser_download_url")   // github 直链
            // github 直链在前，镜像 dist 分支上的同名 APK 跟后
            val urls = listOf(ghUrl) + MIRRORS.map { it + name }
            // notes 里的 APK SHA-256，用于下载后的完整性校验
            val sha = SHA_IN_NOTES.find(notes)?.groupValues?.get(1)?.lowercase()
            // sha stays null when the notes lack the marker, which turns off the digest check in
            // download.
            return Release(tag, title, notes, name, size, urls, sha, "GitHub")
        }
        return null
    }

    /**
     * mirror latest.json → Release（顶层扁平字段 tag/apk/size/notes/sha256）。
     * URL 链：当前镜像优先，其余镜像跟后，github release 下载链接放最后兜底。
     */
    fun parseDist(json: String, mirrorBase: String): Release? {
        val o = JSONObject(json)
        val tag = o.optString("tag")
        val apk = o.optString("apk")
        // Here the .apk suffix check is case-sensitive, and a manifest without a tag is rejected.
        if (tag.isEmpty() || !apk.endsWith(".apk")) return null
        // With the fastly base, for example, the order is fastly, cdn, testingcf, then the GitHub
        // download link built from tag and apk.
        val mirrors = (listOf(mirrorBase) + MIRRORS.filter { it != mirrorBase }).map { it + apk }
        val urls = mirrors + "https://github.com/$REPO/releases/download/$tag/$apk"
        val notes = o.optString("notes")
        val size = o.optLong("size")
        // Only a 64-character value is kept; any other length means no digest check.
        val sha = o.optString("sha256").takeIf { it.length == 64 }?.lowercase()   // 长度不对 → null
        val source = URL(mirrorBase).host   // 当前镜像域名（展示用）
        // The tag is also used as the title because the manifest has no title field.
        return Release(tag, tag, notes, apk, size, urls, sha, source)
    }

    private fun open(url: String, connectMs: Int = 15000, readMs: Int = 30000) =
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = connectMs; readTimeout = readMs
            // Every request carries the same User-Agent; the 15 s connect and 30 s read defaults
            // apply only when a caller omits them.
            setRequestProperty("User-Agent", "duoplayer-updater")
        }

    /** The release API; the system property `mellemex.update.api` points it elsewhere. */
    private val API_LATEST get() = System.getProperty("mellemex.update.api") ?: "https://api.github.com/repos/$REPO/releases/latest"
    /**
     * Matches the marker with optional backticks around exactly 64 hex digits; group 1 holds the
     * digest.
     */
    private val SHA_IN_NOTES = Regex("""APK SHA-256:\s*`?([0-9a-fA-F]{64})`?""")
}
