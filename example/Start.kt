/*
 * The app's start here. Robolectric is the Android host, and its WebView runs no JavaScript, so
 * this does Android's part (the native library folder, the media provider, starting
 * DownloadService, running the main looper) and plays the page's script: it launches MainActivity
 * and calls the Bridge as the page would, one line of the calls file (-Dcalls=FILE) at a time,
 * printing each answer. See README.md for the lines it reads.
 */
package dev.privivex.app

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebView
import com.yausername.youtubedl_android.YoutubeDL
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.io.File
import java.time.Duration
import java.time.Instant

/** Android's part, shared by the start and the tests. */
object Device {
    val app: Application get() = RuntimeEnvironment.getApplication()
    lateinit var activity: MainActivity
    private var service: ServiceController<DownloadService>? = null

    /** Installs the app as Android would: native libraries from stubs/, the media provider on. */
    fun install() {
        service = null
        app.applicationInfo.nativeLibraryDir = File("stubs/native").absolutePath
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Robolectric.setupContentProvider(MediaProvider::class.java, "media")
    }

    fun launch(): MainActivity {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        webView = shadowOf(activity).contentView as WebView
        return activity
    }

    /** Where the app's files show in Download/, as a file manager lists them. */
    val saved: File get() = File(Environment.getExternalStorageDirectory(), "Download/PriviVex")

    /** The page's WebView. */
    lateinit var webView: WebView
    val bridge: Bridge get() = shadowOf(webView).getJavascriptInterface("PriviVex") as Bridge

    /** Wall-clock time: Robolectric turns System.currentTimeMillis into its own looper clock. */
    private fun now() = Instant.now().toEpochMilli()

    /** Runs the main looper for [millis] of real time, and starts or stops DownloadService as Android would. */
    fun run(millis: Long) {
        val end = now() + millis
        var last = now()
        do {
            Thread.sleep(20)
            val at = now()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(at - last))
            last = at
            while (true) {
                val intent = shadowOf(app).nextStartedService ?: break
                val running = service
                if (running == null) service = Robolectric.buildService(DownloadService::class.java, intent).create().startCommand(0, 1)
                else running.withIntent(intent).startCommand(0, 1)
            }
            service?.let { if (shadowOf(it.get()).isStoppedBySelf) { it.destroy(); service = null } }
        } while (now() < end)
    }

    private var callId = 0

    /** Calls Bridge.request as the page does and waits for window.__zunNative.resolve. */
    fun request(method: String, path: String, body: String = ""): Pair<Int, String> {
        val id = ++callId
        bridge.request(id, method, path, body)
        val answer = Regex("resolve\\($id,(\\d+),(.*)\\)$", RegexOption.DOT_MATCHES_ALL)
        val deadline = now() + 120_000
        while (now() < deadline) {
            run(20)
            val m = answer.find(shadowOf(webView).lastEvaluatedJavascript.orEmpty()) ?: continue
            return m.groupValues[1].toInt() to JSONArray("[${m.groupValues[2]}]").getString(0)
        }
        error("no answer to $method $path")
    }

    /** The job list, oldest first, as GET /api/jobs gives it. */
    fun jobs(): List<JSONObject> = JSONArray(request("GET", "/api/jobs").second)
        .let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    fun notification(): String {
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)
            ?: return "none"
        val e = n.extras
        return "${e.getCharSequence("android.title")} | ${e.getCharSequence("android.text")} | " +
            "${e.getInt("android.progress")}/${e.getInt("android.progressMax")}"
    }
}

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val calls = File(System.getProperty("calls") ?: error("-Dcalls=FILE names the calls file"))
        Device.install()
        Device.launch()
        var id = ""
        for (raw in calls.readLines()) {
            val line = raw.trim().replace("\$id", id)
            if (line.isEmpty() || line.startsWith("#")) continue
            val words = line.split(" ", limit = 4)
            val arg = words.getOrElse(1) { "" }
            val out: Any = when (words[0]) {
                "request" -> Device.request(words[1], words[2], words.getOrElse(3) { "" }).also { (_, json) ->
                    if (json.startsWith("{")) JSONObject(json).optString("id").takeIf { it.isNotEmpty() }?.let { id = it }
                }.let { (status, json) -> "$status $json" }
                "openFile" -> Device.bridge.openFile(arg).let { msg ->
                    "\"$msg\"" + (shadowOf(Device.app).nextStartedActivity?.let { " started ${it.action} ${it.data} ${it.type}" } ?: "")
                }
                "loggedIn" -> Device.bridge.loggedIn(arg)
                "login" -> Device.bridge.login(arg).let { Device.run(100); "showing ${shadowOf(shadowOf(Device.activity).contentView as WebView).lastLoadedUrl}" }
                "logout" -> Device.bridge.logout(arg).let { "done" }
                "back" -> Device.activity.onBackPressed().let { Device.run(100); "showing ${shadowOf(Device.webView).lastLoadedUrl}" }
                "readClipboard" -> "\"${Device.bridge.readClipboard()}\""
                "clip" -> (Device.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                    .setPrimaryClip(ClipData.newPlainText("link", line.removePrefix("clip "))).let { "copied" }
                "cookie" -> Accounts.site(arg)!!.let { CookieManager.getInstance().setCookie(it.cookieUrl, words[2]); "set" }
                "sleep" -> Device.run((arg.toDouble() * 1000).toLong()).let { "slept" }
                "notification" -> Device.notification()
                "files" -> Device.saved.list().orEmpty().sorted()
                "removeFile" -> JSONArray(File(Device.app.filesDir, "jobs.json").readText()).let { jobs ->
                    (0 until jobs.length()).map { jobs.getJSONObject(it) }.first { it.getString("id") == arg }
                        .let { Device.app.contentResolver.delete(Uri.parse(it.getString("contentUri")), null, null) }
                }.let { "removed" }
                "restart" -> {
                    // The process dies: its yt-dlp runs end, and a new start reads jobs.json.
                    for (job in Device.jobs()) YoutubeDL.getInstance().destroyProcessById(job.getString("id"))
                    Device.launch(); "restarted"
                }
                else -> "unknown line"
            }
            println("> $line\n$out")
        }
    }
}
