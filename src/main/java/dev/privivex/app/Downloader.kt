/*
 * Keeps a persisted queue of video download jobs, runs yt-dlp for up to two of them at a time, and
 * copies each finished file into the shared Downloads collection. init must run first: it loads
 * saved jobs, then installs, starts and possibly updates the engine on a background thread, and
 * sets ready when that succeeds. add and retry put jobs in the queue; pump moves queued jobs to
 * downloading and hands them to run, whose finally block calls pump again so the next job starts.
 * All job fields, the running counter and the saved jobs.json are read and changed under this
 * object's lock, and onChange is invoked after state moves.
 */
package dev.privivex.app

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.webkit.MimeTypeMap

import androidx.core.content.ContextCompat

import com.yausername.ffmpeg.FFmpeg
import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLException
import com.yausername.youtubedl_android.YoutubeDLRequest

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONObject

/**
 * yt-dlp ghi vào thư mục cache riêng cho từng lượt, sau đó file đích được
 * chuyển sang MediaStore Downloads.
 */
object Downloader {
    private const val TAG = "PriviVex"

    /** Số lượt tải chạy song song tối đa. */
    private const val MAX_CONCURRENT = 2
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, so one update check per day.
     */
    private const val UPDATE_INTERVAL = 24L * 60L * 60L * 1000L
    /**
     * The pool itself has no size limit; the running counter in pump is what caps downloads, and
     * the pool also runs the engine setup in init.
     */
    private val pool = Executors.newCachedThreadPool()

    /**
     * Keyed by job id and kept in insertion order, so pump starts the oldest queued job first and
     * list returns jobs in the order they were added.
     */
    private val jobs = LinkedHashMap<String, Job>()
    /**
     * Counts jobs handed to run; pump increments it and run's finally block decrements it, always
     * under the lock.
     */
    private var running = 0

    /**
     * Read once in changed, so a listener swapped from another thread is never half-seen.
     */
    @Volatile
    var onChange: (() -> Unit)? = null
    @Volatile
    var ready = false
        private set
    @Volatile
    var initError = ""
        private set
    @Volatile
    private var engineVersion = ""

    /**
     * Set by init; every storage path and the system services below depend on it, so nothing else
     * may be called first.
     */
    private lateinit var app: Context

    private val storeFile: File get() = File(app.filesDir, "jobs.json")
    private val tmpRoot: File get() = File(app.cacheDir, "jobs")
    /**
     * The same location that the install step and version lookup in init read and write.
     */
    private val engineFile: File get() = File(app.noBackupFilesDir, "youtubedl-android/yt-dlp/yt-dlp")

    fun init(context: Context) {
        app = context.applicationContext
        // Saved jobs are restored before the temporary tree is wiped; stale working folders from
        // an earlier run are dropped, but the job records stay.
        load()
        tmpRoot.deleteRecursively()

        pool.execute {
            try {
                // When the install call reports true, the check time is stamped so updateYtDlp
                // skips the network for the next 24 hours.
                if (BundledYtDlp.install(engineFile) {
                        app.resources.openRawResource(R.raw.ytdlp)
                    }) {
                    app.getSharedPreferences("privivex", Context.MODE_PRIVATE).edit()
                        .putLong("ytdlpCheckedAt", System.currentTimeMillis()).apply()
                }
                // The library is initialised before the update, because updateYtDlp calls into the
                // same instance.
                YoutubeDL.getInstance().init(app)
                FFmpeg.getInstance().init(app)
                updateYtDlp()
                engineVersion = BundledYtDlp.version(engineFile) ?: ""
                Log.i(TAG, "yt-dlp ready: $engineVersion")
                ready = true
            } catch (t: Throwable) {
                Log.e(TAG, "init failed", t)
                initError = Errors.INIT_FAILED
            }
            // Runs on success and on failure, so listeners see either ready or the initError text.
            // pump returns early until ready, so jobs restored as queued wait for the next add,
            // retry, cancel or finished run.
            changed()
        }
    }

    /**
     * Cập nhật kênh ổn định tối đa 24 giờ một lần.
     */
    private fun updateYtDlp() {
        val prefs = app.getSharedPreferences("privivex", Context.MODE_PRIVATE)
        // Example: last checked 10 hours ago, 36,000,000 < 86,400,000, so return without any
        // request.
        if (System.currentTimeMillis() - prefs.getLong("ytdlpCheckedAt", 0L) < UPDATE_INTERVAL) {
            return
        }

        var metadata: File? = null
        try {
            val apiUrl = YoutubeDL.UpdateChannel.STABLE.apiUrl
            // The release metadata is fetched here with 5 s connect and 10 s read limits, and any
            // non-200 status throws into the catch below.
            val metadataText = (URL(apiUrl).openConnection() as HttpURLConnection).run {
                connectTimeout = 5_000
                readTimeout = 10_000
                try {
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        throw IllegalStateException("Update metadata HTTP $responseCode")
                    }
                    inputStream.bufferedReader().use { it.readText() }
                } finally {
                    disconnect()
                }
            }
            metadata = File.createTempFile("yt-dlp-release-", ".json", app.cacheDir)
            metadata.writeText(metadataText)
            // The metadata saved to a local file is passed as a file URI channel, so the library
            // reads it from disk rather than from the network.
            val updateStatus = YoutubeDL.getInstance().updateYoutubeDL(
                app,
                YoutubeDL.UpdateChannel(metadata.toURI().toString())
            )
            val updateVersion = YoutubeDL.getInstance().versionName(app)
            Log.i(TAG, "yt-dlp update: $updateStatus $updateVersion")
            // Stamped only when the update succeeded; a failure is logged and the check runs again
            // on the next init.
            prefs.edit().putLong("ytdlpCheckedAt", System.currentTimeMillis()).apply()
        } catch (e: Exception) {
            Log.w(TAG, "yt-dlp update failed", e)
        } finally {
            metadata?.delete()
        }
    }

    /**
     * The error text is initError when set, a waiting message while not ready, and empty once
     * ready.
     */
    fun health(): JSONObject = JSONObject()
        .put("ready", ready)
        .put("ytDlpVersion", engineVersion)
        .put("error", initError.ifEmpty { if (ready) "" else Errors.STARTING })
        .put("retentionHours", 0)
        .put("maxFileSizeMB", 0)
        .put("maxConcurrent", MAX_CONCURRENT)

    @Synchronized
    fun list(): JSONArray = JSONArray().also { array ->
        jobs.values.forEach { array.put(it.toJson()) }
    }

    @Synchronized
    fun hasActive(): Boolean = jobs.values.any { it.active }

    @Synchronized
    fun activeSummary(): Pair<Int, Job?> {
        val active = jobs.values.filter { it.active }
        return active.size to active.firstOrNull { it.status == "downloading" }
    }

    fun validUrl(value: String?): String {
        // Null, blank-after-trim and over-4096-character input all fall through to the same 400
        // error.
        val text = value?.trim()?.takeIf { it.length <= 4096 }
            ?: throw ApiError(400, Errors.INVALID_URL)
        val uri = Uri.parse(text)
        // Only http or https with a host and no user-info part passes.
        if ((uri.scheme != "http" && uri.scheme != "https") || uri.host.isNullOrEmpty() || uri.userInfo != null) {
            throw ApiError(400, Errors.INVALID_URL)
        }
        return uri.toString()
    }

    private fun requireReady() {
        if (!ready) throw ApiError(503, initError.ifEmpty { Errors.STARTING })
    }

    /**
     * Returns 200 with the existing job when the same URL and format is already active, 202 with a
     * new job otherwise, and 429 once 100 jobs are stored.
     */
    fun add(rawUrl: String?, rawFormat: String?): Pair<Int, JSONObject> {
        requireReady()
        val format = rawFormat ?: "best"
        if (format !in FORMATS) throw ApiError(400, "Chất lượng không hợp lệ.")
        val url = validUrl(rawUrl)

        val result = synchronized(this) {
            jobs.values.find { it.url == url && it.format == format && it.active }?.let {
                return@synchronized 200 to it.toJson()
            }
            if (jobs.size >= 100) throw ApiError(429, "Hàng đợi đã đầy. Xóa các lượt tải cũ rồi thử lại.")
            val job = Job(
                UUID.randomUUID().toString(),
                url,
                format,
                System.currentTimeMillis()
            )
            jobs[job.id] = job
            save()
            202 to job.toJson()
        }
        // Called after the lock is released so that starting the service and pump never run while
        // holding it.
        startService()
        pump()
        return result
    }

    fun cancel(id: String): JSONObject {
        // The status is set to cancelled under the lock before the process is killed, so run and
        // onLine see it and leave the job unchanged.
        val job = synchronized(this) {
            find(id).also {
                if (it.active) {
                    it.status = "cancelled"; it.phase = "Đã hủy"; it.speed = ""; it.eta = ""
                    save()
                }
            }
        }
        // run starts each yt-dlp process with the job id as its process id, which lets it be
        // killed here by that id.
        YoutubeDL.getInstance().destroyProcessById(id)
        changed()
        pump()
        return job.toJson()
    }

    fun retry(id: String): JSONObject {
        requireReady()
        val job = synchronized(this) {
            find(id).also {
                // Only failed or cancelled jobs can go back to queued; any other status gives 409.
                if (it.status != "failed" && it.status != "cancelled") throw ApiError(409, "Lượt tải này chưa thể thử lại.")
                // Progress, error and speed text are cleared so the job looks new before pump
                // picks it up.
                it.status = "queued"; it.percent = 0.0; it.error = ""; it.phase = "Đang chờ"; it.speed = ""; it.eta = ""
                save()
            }.toJson()
        }
        startService(); pump()
        return job
    }

    @Synchronized
    fun delete(id: String) {
        // Active jobs cannot be removed; deleting only drops the record, not a file already
        // exported.
        if (find(id).active) throw ApiError(409, "Hãy đợi lượt tải hoặc thao tác lưu file kết thúc.")
        jobs.remove(id)
        save()
    }

    /**
     * Returns an empty string on success, or a message for the user when the job is unfinished or
     * its file is missing.
     */
    fun open(id: String): String {
        val job = synchronized(this) { jobs[id] }
        if (job == null || job.status != "completed" || job.contentUri.isEmpty()) {
            return Errors.OPEN_FAILED
        }

        val uri = Uri.parse(job.contentUri)
        // A query that finds no row for the stored URI means the file is gone from Downloads.
        val exists = try {
            app.contentResolver.query(uri, arrayOf(MediaStore.Downloads._ID), null, null, null)
                ?.use { it.count > 0 } == true
        } catch (_: Exception) {
            false
        }
        if (!exists) return Errors.OPEN_FAILED

        return try {
            app.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, job.mime.ifEmpty { "*/*" })
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
            ""
        } catch (_: Exception) {
            Errors.OPEN_FAILED
        }
    }

    /**
     * Lookup only: asks yt-dlp for one JSON description of the page without downloading, then
     * keeps a few fields.
     */
    fun info(rawUrl: String?): JSONObject {
        requireReady()
        val url = validUrl(rawUrl)
        val request = YoutubeDLRequest(url)
        request.addOption("--dump-single-json")
        request.addOption("--skip-download")
        request.addOption("--no-playlist")
        request.addOption("--socket-timeout", "20")
        val site = Accounts.siteFor(url)
        // A random name per lookup keeps parallel lookups from sharing a cookie file; it is
        // removed in finally.
        val sessionFile = File(app.cacheDir, "lookup-${UUID.randomUUID()}.cookies")
        val authenticated = useSession(site, request, sessionFile)
        val output = try {
            YoutubeDL.getInstance().execute(request).out
        } catch (e: YoutubeDLException) {
            Log.e(TAG, "[yt-dlp:lookup] ${Errors.diagnostic(e.message)}")
            throw ApiError(400, Errors.friendly(e.message, site, authenticated))
        } finally {
            sessionFile.delete()
        }

        val metadata = JSONObject(output)
        val thumbnail = metadata.optString("thumbnail")
        return JSONObject()
            .put("url", url)
            .put("title", metadata.optString("title").ifEmpty { "Video" })
            .put("thumbnail", if (thumbnail.startsWith("http")) thumbnail else "")
            .put("duration", metadata.optDouble("duration").takeIf { !it.isNaN() } ?: JSONObject.NULL)
            .put("uploader", metadata.optString("uploader").ifEmpty { JSONObject.NULL })
            .put("platform", metadata.optString("extractor_key").ifEmpty { metadata.optString("extractor") })
    }

    @Throws(ApiError::class)
    private fun find(id: String): Job = jobs[id] ?: throw ApiError(404, "Không tìm thấy lượt tải.")

    /**
     * Walks jobs in order while fewer than MAX_CONCURRENT run. Example: one running and three
     * queued gives one new start.
     */
    private fun pump() {
        if (!ready) return
        val toStart = synchronized(this) {
            val batch = mutableListOf<Job>()
            for (job in jobs.values) {
                if (running >= MAX_CONCURRENT) break
                if (job.status != "queued") continue
                // The status moves to downloading inside the lock, so a second pump call cannot
                // start the same job twice.
                running++
                job.status = "downloading"; job.phase = "Đang kết nối nguồn video…"
                batch.add(job)
            }
            if (batch.isNotEmpty()) save()
            batch
        }
        for (job in toStart) pool.execute { run(job) }
        changed()
    }

    private fun run(job: Job) {
        // Each job gets its own empty folder named by its id, so output files of parallel jobs
        // never mix.
        val workDir = File(tmpRoot, job.id).apply { deleteRecursively(); mkdirs() }

        val request = YoutubeDLRequest(job.url)
        request.addOption("--no-playlist")
        request.addOption("--newline")
        request.addOption("--no-colors")
        request.addOption("--socket-timeout", "20")
        request.addOption("--retries", "3")
        request.addOption("--fragment-retries", "3")
        request.addOption("--trim-filenames", "160")
        request.addOption("-P", workDir.absolutePath)
        // Title is cut to 120 bytes and id to 40, giving names like "Clip [abc123].mp4" that
        // ID_SUFFIX later strips.
        request.addOption("-o", "%(title).120B [%(id).40B].%(ext)s")

        if (job.format == "audio") {
            request.addOption("-f", "bestaudio/best")
            request.addOption("-x")
            request.addOption("--audio-format", "mp3")
        } else {
            // For "720p" this is "[height<=720]"; the format then tries MP4 video with M4A audio,
            // then a single MP4 file, then any video with audio, then any file, all within that
            // height; "best" adds no height limit.
            val height = if (job.format == "best") "" else "[height<=${job.format.removeSuffix("p")}]"
            request.addOption(
                "-f",
                "bv*$height[ext=mp4]+ba[ext=m4a]/b$height[ext=mp4]/bv*$height+ba/b$height"
            )
            request.addOption("--merge-output-format", "mp4")
            request.addOption("--remux-video", "mp4")
            request.addOption("--postprocessor-args", "Merger:-c:v copy -c:a aac")
        }

        val site = Accounts.siteFor(job.url)
        val sessionFile = File(tmpRoot, "${job.id}.cookies")
        val authenticated = useSession(site, request, sessionFile)

        try {
            YoutubeDL.getInstance().execute(request, job.id) { percent, remaining, line ->
                onLine(job, percent, remaining, line)
            }
            // A cancelled job stops here without exporting anything.
            if (job.status == "cancelled") return

            // Chọn file hoàn chỉnh lớn nhất trong thư mục làm việc.
            val produced = workDir.listFiles()
                ?.filter { it.isFile && it.length() > 0L && !it.name.endsWith(".part") && !it.name.endsWith(".ytdl") }
                ?.maxByOrNull { it.length() }
                ?: throw ApiError(500, Errors.NO_FILE)

            // The copy in export runs outside the lock because it can take long.
            synchronized(this) { job.phase = "Đang lưu vào Download…"; job.speed = ""; job.eta = "" }
            changed()

            val mime = mimeOf(produced)
            val contentUri = export(produced, mime)
            synchronized(this) {
                // Checked again because cancel may have been called while the file was being
                // copied; the copy just saved is then removed from Downloads.
                if (job.status == "cancelled") { app.contentResolver.delete(contentUri, null, null); return }
                job.title = ID_SUFFIX.replace(produced.name, "")
                job.filename = produced.name
                job.size = produced.length()
                job.contentUri = contentUri.toString()
                job.mime = mime
                job.status = "completed"; job.percent = 100.0; job.phase = "Đã lưu vào Download"
            }
        } catch (e: YoutubeDL.CanceledException) {
            // Người dùng chủ động hủy.
        } catch (e: YoutubeDLException) {
            synchronized(this) {
                if (job.status == "cancelled") return@synchronized
                Log.e(TAG, "[yt-dlp:download:${job.id}] ${Errors.diagnostic(e.message)}")
                job.status = "failed"; job.error = Errors.friendly(e.message, site, authenticated)
            }
        } catch (e: Exception) {
            Log.e(TAG, "download ${job.id} failed", e)
            synchronized(this) {
                if (job.status == "cancelled") return@synchronized
                job.status = "failed"
                // An ApiError from this method keeps its own message; any other error gets a
                // general one.
                job.error = (e as? ApiError)?.message ?: Errors.GENERIC
            }
        } finally {
            sessionFile.delete()
            workDir.deleteRecursively()
            // Runs on every path, including the early returns, so the running count always goes
            // back down and the job state is saved.
            synchronized(this) { running--; job.speed = ""; job.eta = ""; save() }
            // Frees the slot for the next queued job.
            pump()
        }
    }

    private fun onLine(job: Job, percent: Float, remaining: Long, line: String) {
        synchronized(this) {
            // Lines arriving after cancel, or after any other status change, are ignored.
            if (job.status != "downloading") return
            DESTINATION.find(line)?.let {
                // The destination path's file name, without its " [id].ext" suffix, becomes the
                // job title.
                job.title = ID_SUFFIX.replace(File(it.groupValues[1]).name, "")
            }
            when {
                line.startsWith("[download]") && percent > 0f -> {
                    job.percent = percent.toDouble().coerceIn(0.0, 100.0)
                    // SPEED takes the text after "at", e.g. "at 2.50MiB/s" gives "2.50MiB/s".
                    job.speed = SPEED.find(line)?.groupValues?.get(1) ?: ""
                    // Example: 125 seconds gives "2:05".
                    job.eta = if (remaining > 0) "%d:%02d".format(remaining / 60, remaining % 60) else ""
                    job.phase = "Đang tải dữ liệu"
                }
                // Lines from post-processing steps mean the download itself is over, so speed and
                // ETA are cleared.
                line.contains(Regex("^\\[(Merger|VideoRemuxer|ExtractAudio|Fixup|VideoConvertor)")) -> {
                    job.phase = if (job.format == "audio") "Đang chuyển đổi MP3…" else "Đang hoàn thiện video…"
                    job.speed = ""; job.eta = ""
                }
            }
        }
        changed()
    }

    /**
     * Returns whether a cookie file for the site's account was written; only then is --cookies
     * passed. The flag is given to Errors.friendly so failure messages can differ for signed-in
     * requests.
     */
    private fun useSession(site: Accounts.Site?, request: YoutubeDLRequest, file: File): Boolean {
        if (site == null) return false
        val authenticated = try {
            file.parentFile?.mkdirs()
            Accounts.writeCookieFile(site, file)
        } catch (e: Exception) {
            Log.w(TAG, "cannot prepare ${site.key} session", e)
            false
        }
        if (authenticated) request.addOption("--cookies", file.absolutePath)
        return authenticated
    }

    /**
     * Looks up the lowercase extension; if that has no type, mp3 maps to audio/mpeg and everything
     * else to video/mp4.
     */
    private fun mimeOf(file: File): String = MimeTypeMap.getSingleton()
        .getMimeTypeFromExtension(file.extension.lowercase(Locale.ROOT))
        ?: if (file.extension.equals("mp3", true)) "audio/mpeg" else "video/mp4"

    @Throws(ApiError::class)
    private fun export(file: File, mime: String): Uri {
        val resolver = app.contentResolver
        val item = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, file.name)
            put(MediaStore.Downloads.MIME_TYPE, mime)
            // Files go to Download/PriviVex.
            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/PriviVex")
            // The entry is marked pending while bytes are copied and is cleared to 0 only after
            // the copy finishes.
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, item)
            ?: throw ApiError(500, Errors.EXPORT_FAILED)
        try {
            resolver.openOutputStream(uri)?.use { out -> file.inputStream().use { it.copyTo(out) } }
                ?: throw ApiError(500, Errors.EXPORT_FAILED)
            resolver.update(uri, ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }, null, null)
            return uri
        } catch (e: Exception) {
            // On any failure the half-written entry is removed so no broken file stays in
            // Downloads.
            resolver.delete(uri, null, null)
            throw if (e is ApiError) e else ApiError(500, Errors.EXPORT_FAILED)
        }
    }

    /**
     * Started with every add and retry so the queue can keep running in the foreground.
     */
    private fun startService() = ContextCompat.startForegroundService(app, Intent(app, DownloadService::class.java))

    private fun changed() {
        onChange?.invoke()
    }

    private fun load() {
        try {
            // A missing file means no saved jobs; a damaged file is logged and the jobs read so
            // far are kept.
            if (!storeFile.exists()) return
            val array = JSONArray(storeFile.readText())
            for (i in 0 until array.length()) Job.fromStored(array.getJSONObject(i)).let { jobs[it.id] = it }
        } catch (e: Exception) {
            Log.e(TAG, "cannot read jobs", e)
        }
    }

    /**
     * Every caller holds the lock. The list is written to a temporary file and then renamed over
     * jobs.json, so a failed write never touches the old file.
     */
    private fun save() {
        try {
            val temporary = File(app.filesDir, "jobs.json.tmp")
            val array = JSONArray()
            for (job in jobs.values) array.put(job.toStored())
            temporary.writeText(array.toString())
            temporary.renameTo(storeFile)
        } catch (e: Exception) {
            Log.e(TAG, "cannot persist jobs", e)
        }
    }

    private val FORMATS = setOf("best", "1080p", "720p", "480p", "audio")
    /**
     * Captures the speed token that ends in "/s" after the word "at".
     */
    private val SPEED = Regex("\\bat\\s+(\\S+/s)")
    /**
     * Matches yt-dlp lines that name an output file, either after "Destination: " or inside 'into
     * "…"', and captures the path.
     */
    private val DESTINATION = Regex("^\\[(?:download|ExtractAudio|Merger)\\].*?(?:Destination: |into \")(.+?)\"?$")

    /** Phần " [id].ext" mà mẫu tên đầu ra gắn vào cuối tên file. */
    private val ID_SUFFIX = Regex("\\s\\[[^\\]]+]\\.[\\w]+$")
}
