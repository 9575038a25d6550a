/*
 * Starts the app through Api.start before each test and checks its launch wiring. The bundled page
 * loads with a Bridge attached, and string and raw resources resolve. The health route reports
 * ready with the bundled yt-dlp version, and unknown paths answer 404. The sign-in page swaps in
 * and back returns to the page. readClipboard gives the primary clip's text.
 */
package dev.privivex.app

import android.content.ClipData
import android.content.ClipboardManager
import android.webkit.CookieManager
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Before
    fun start() = Api.start()

    @Test
    fun launchShowsThePageWithTheBridge() {
        assertEquals("file:///android_asset/index.html", shadowOf(Device.webView).lastLoadedUrl)
        assertTrue(Device.bridge.javaClass == Bridge::class.java)
        assertTrue(Device.app.assets.open("index.html").use { String(it.readBytes()) }.contains("__zunNative"))
    }

    @Test
    fun resourcesResolveAsDownloadServiceUsesThem() {
        // The plural string is formatted with the count 2, the same way the download service
        // formats its running count.
        assertEquals("2 lượt tải đang chạy", Device.app.getString(R.string.active_downloads, 2))
        assertEquals(2985408, Device.app.resources.openRawResource(R.raw.ytdlp).use { it.readBytes().size })
    }

    @Test
    fun healthIsReadyWithTheBundledVersionAndUnknownPathsAre404() {
        val (status, health) = Api.json("GET", "/api/health")
        assertEquals(200, status)
        assertEquals(true, health.getBoolean("ready"))
        assertEquals("2024.09.27", health.getString("ytDlpVersion"))
        assertEquals(404, Api.json("GET", "/api/nothing").first)
    }

    @Test
    fun loginShowsTheSignInPageAndBackReturns() {
        Device.bridge.login("instagram")
        Device.run(50)
        // The sign-in page is a separate WebView, so it is read from the activity's content view;
        // Device.webView still holds the app's page.
        val shown = shadowOf(Device.activity).contentView as WebView
        assertEquals("https://www.instagram.com/accounts/login/", shadowOf(shown).lastLoadedUrl)
        // The session cookie is set directly, as a finished sign-in would leave it.
        CookieManager.getInstance().setCookie("https://www.instagram.com", "sessionid=abc")
        assertTrue(Device.bridge.loggedIn("instagram"))
        Device.activity.onBackPressed()
        // Back puts the page's own view back without reloading it, so its last loaded URL is still
        // index.html.
        assertEquals("file:///android_asset/index.html", shadowOf(Device.webView).lastLoadedUrl)
        Device.bridge.logout("instagram")
        assertEquals(false, Device.bridge.loggedIn("instagram"))
    }

    @Test
    fun readClipboardReturnsTheCopiedText() {
        val clipboard = Device.app.getSystemService(ClipboardManager::class.java)
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "https://example.com/v"))
        assertEquals("https://example.com/v", Device.bridge.readClipboard())
    }
}
