package dev.privivex.app

import android.net.Uri
import android.webkit.CookieManager
import java.io.File

/**
 * Reads the sign-in cookies of connected sites from the WebView's cookie jar
 * and writes them out as a Netscape cookie file for yt-dlp.
 *
 * Web sessions are matched by their session cookie, so a jar holding only
 * other cookies does not count as signed in.
 */
object Accounts {
    class Site(val key: String, val domain: String, val loginUrl: String, val sessionCookie: String) {
        val cookieUrl = "https://www.$domain"
    }

    val sites = listOf(
        Site("instagram", "instagram.com", "https://www.instagram.com/accounts/login/", "sessionid"),
    )

    fun site(key: String) = sites.firstOrNull { it.key == key }

    /** Which connected site, if any, a download URL belongs to. */
    fun siteFor(url: String): Site? =
        Uri.parse(url).host?.lowercase()?.let { host ->
            sites.firstOrNull { host == it.domain || host.endsWith(".${it.domain}") }
        }

    private fun cookies(site: Site): Map<String, String> {
        val header = CookieManager.getInstance().getCookie(site.cookieUrl).orEmpty()
        return header.split(";").mapNotNull {
            val i = it.indexOf('=')
            if (i <= 0) null else it.substring(0, i).trim() to it.substring(i + 1).trim()
        }.toMap()
    }

    fun loggedIn(site: Site): Boolean = cookies(site)[site.sessionCookie].orEmpty().isNotEmpty()

    /**
     * Writes the session's cookies to [file] in Netscape format. Returns false —
     * writing nothing — when the session cookie is missing.
     */
    fun writeCookieFile(site: Site, file: File): Boolean {
        val kv = cookies(site)
        if (kv[site.sessionCookie].isNullOrEmpty()) return false
        val expiry = System.currentTimeMillis() / 1000 + 31536000 // ≈1 year
        val text = buildString {
            appendLine("# Netscape HTTP Cookie File")
            for ((k, v) in kv) appendLine(".${site.domain}\tTRUE\t/\tTRUE\t$expiry\t$k\t$v")
        }
        file.writeText(text)
        return true
    }

    fun logout(site: Site) {
        val mgr = CookieManager.getInstance()
        for (name in cookies(site).keys) {
            mgr.setCookie(site.cookieUrl, "$name=; Max-Age=0; Path=/; Domain=.${site.domain}")
            mgr.setCookie(site.cookieUrl, "$name=; Max-Age=0; Path=/")
        }
        mgr.flush()
    }
}
