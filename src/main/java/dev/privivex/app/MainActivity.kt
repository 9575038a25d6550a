/*
 * Hosts the app's page in a WebView with JavaScript and DOM storage on, with a Bridge attached for
 * its script. When the page asks, it swaps in a second WebView for a connected site's sign-in
 * page. openLogin replaces any earlier sign-in view and makes it the content view. Back while a
 * sign-in view shows flushes cookies, destroys that view and puts the page's view back. Back with
 * no sign-in view falls through to the platform. onCreate also asks for the notification
 * permission on API 33 and up, then calls Downloader.init.
 */
package dev.privivex.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Shows the bundled page, whose API calls the Bridge serves, and the sign-in page of a connected
 * site when the page asks for it.
 */
class MainActivity : Activity() {
    private lateinit var webView: WebView
    /**
     * Null while the page is shown; only openLogin sets it and only onBackPressed clears it.
     */
    private var loginView: WebView? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            addJavascriptInterface(Bridge(this@MainActivity, this), "PriviVex")
            loadUrl("file:///android_asset/index.html")
        }
        setContentView(webView)
        // The permission request isn't awaited, so Downloader.init runs whether or not it is
        // granted.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        Downloader.init(this)
    }

    /** The site's cookies land in CookieManager, where Accounts reads them. */
    @SuppressLint("SetJavaScriptEnabled")
    fun openLogin(site: Accounts.Site) {
        // Destroying any earlier sign-in view first keeps at most one of them alive.
        loginView?.destroy()
        loginView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // A plain WebViewClient keeps the site's links and redirects inside this view instead
            // of handing them to another app.
            webViewClient = WebViewClient()
            loadUrl(site.loginUrl)
        }
        setContentView(loginView)
    }

    @Deprecated("Back returns from the sign-in page to the app's page.")
    override fun onBackPressed() {
        // With no sign-in view showing, back goes to the platform's default, which finishes the
        // activity.
        val login = loginView ?: return super.onBackPressed()
        // The cookies the sign-in page set are flushed before its view is destroyed.
        CookieManager.getInstance().flush()
        loginView = null
        login.destroy()
        setContentView(webView)
    }
}
