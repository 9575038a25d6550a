/*
 * Exposes native methods to the page's JavaScript. request hands routing to a background pool and
 * posts a status plus a JSON string back through the WebView. The other methods answer at once or
 * pass UI work to the activity. route maps method and path onto Downloader calls. An ApiError
 * keeps its own status, while any other exception becomes a 500.
 */
package dev.privivex.app

import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONObject
import java.util.concurrent.Executors

// Serves the page's API calls from native code. The work runs on a pool and
// each result is passed back to the page as JSON via window.__zunNative.resolve.
class Bridge(private val activity: MainActivity, private val webView: WebView) {
    /**
     * A cached pool starts new threads as needed, so one slow call does not hold up the calls
     * queued behind it.
     */
    private val pool = Executors.newCachedThreadPool()

    @JavascriptInterface
    fun request(callId: Int, method: String, path: String, body: String) {
        pool.execute {
            val (status, json) = try {
                route(method, Uri.parse(path), body)
            } catch (e: ApiError) {
                e.status to JSONObject().put("error", e.message).toString()
            } catch (e: Exception) {
                Log.e("", "api $method $path failed", e)
                // Unexpected failures are logged in full, but the page gets only status 500 with
                // an empty error text.
                500 to JSONObject().put("error", "").toString()
            }
            // evaluateJavascript must run on the WebView's thread, so the result is posted there.
            // JSONObject.quote turns the JSON into a JS string literal, e.g. {"a":1} becomes
            // "{\"a\":1}", so the page gets text to parse.
            webView.post {
                webView.evaluateJavascript(
                    "window.__zunNative.resolve($callId,$status,${JSONObject.quote(json)})",
                    null,
                )
            }
        }
    }

    @JavascriptInterface
    fun openFile(id: String): String = Downloader.open(id)

    /**
     * An unknown site key answers false instead of throwing across the bridge.
     */
    @JavascriptInterface
    fun loggedIn(site: String): Boolean = Accounts.site(site)?.let { Accounts.loggedIn(it) } ?: false

    // Opens the site's sign-in page on the UI thread.
    @JavascriptInterface
    fun login(site: String) {
        val s = Accounts.site(site) ?: return
        // JavascriptInterface calls arrive off the UI thread, so opening the sign-in page is moved
        // onto it.
        activity.runOnUiThread { activity.openLogin(s) }
    }

    @JavascriptInterface
    fun logout(site: String) {
        Accounts.site(site)?.let { Accounts.logout(it) }
    }

    @JavascriptInterface
    fun readClipboard(): String =
        (webView.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)
            ?.coerceToText(webView.context)?.toString().orEmpty()

    @Throws(ApiError::class)
    private fun route(method: String, uri: Uri, body: String): Pair<Int, String> {
        // For "/api/jobs/abc/cancel" this gives ["api","jobs","abc","cancel"] and id "abc". For
        // "/api/jobs", id is null.
        val seg = uri.path.orEmpty().trim('/').split('/')
        val id = seg.getOrNull(2)
        return when {
            // The page gets 503 with the same health body while Downloader is not ready, so it can
            // tell "starting" from "broken".
            method == "GET" && uri.path == "/api/health" -> {
                val health = Downloader.health()
                (if (Downloader.ready) 200 else 503) to health.toString()
            }
            method == "GET" && uri.path == "/api/jobs" ->
                200 to Downloader.list().toString()
            method == "GET" && uri.path == "/api/info" ->
                200 to Downloader.info(uri.getQueryParameter("url")).toString()
            method == "POST" && uri.path == "/api/jobs" -> {
                // A malformed body is reported as 400 rather than falling through to the generic
                // 500.
                val json = try {
                    JSONObject(body)
                } catch (_: Exception) {
                    throw ApiError(400, "Dữ liệu gửi lên không hợp lệ.")
                }
                // format falls back to "best" when absent, and Downloader.add chooses the status
                // returned.
                val (status, job) = Downloader.add(json.optString("url"), json.optString("format", "best"))
                status to job.toString()
            }
            // seg.size == 4 guarantees seg[2] exists, so id!! cannot fail here or in the retry
            // branch.
            method == "POST" && seg.size == 4 && seg[3] == "cancel" ->
                200 to Downloader.cancel(id!!).toString()
            method == "POST" && seg.size == 4 && seg[3] == "retry" ->
                202 to Downloader.retry(id!!).toString()
            method == "DELETE" && seg.size == 3 && seg[1] == "jobs" -> {
                Downloader.delete(id!!)
                200 to JSONObject().put("success", true).toString()
            }
            else -> throw ApiError(404, "")
        }
    }
}
