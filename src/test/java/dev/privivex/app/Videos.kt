package dev.privivex.app

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files

/**
 * Test helper: a short mp4 made with ffmpeg, served on 127.0.0.1 under any name; /slow/ sends it
 * in small pieces, and names in [missing] answer 404.
 */
object Videos {
    /**
     * Shared by all tests; a name stays missing until a test removes it.
     */
    val missing = mutableSetOf<String>()
    /**
     * Needs ffmpeg on the PATH. The clip is 2 s of a 160x120 test pattern at 10 fps plus a sine
     * tone, cut to the shorter stream.
     */
    val bytes: ByteArray by lazy {
        val file = File(Files.createTempDirectory("videos").toFile(), "v.mp4")
        val ffmpeg = ProcessBuilder(
            "ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=duration=2:size=160x120:rate=10",
            "-f", "lavfi", "-i", "sine=duration=2", "-shortest", file.path,
        ).inheritIO().start()
        check(ffmpeg.waitFor() == 0) { "ffmpeg failed" }
        file.readBytes()
    }
    /**
     * Created on the first url call and bound to port 0, so the system picks a free port.
     */
    private val server: HttpServer by lazy {
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val name = exchange.requestURI.path.substringAfterLast('/')
                if (name in missing) {
                    exchange.sendResponseHeaders(404, -1)
                } else {
                    exchange.responseHeaders.add("Content-Type", "video/mp4")
                    // The full length is declared up front, so even the slow response carries a
                    // Content-Length.
                    exchange.sendResponseHeaders(200, bytes.size.toLong())
                    val slow = exchange.requestURI.path.startsWith("/slow/")
                    try {
                        exchange.responseBody.use { out ->
                            val piece = if (slow) 1024 else bytes.size
                            for (at in bytes.indices step piece) {
                                out.write(bytes, at, minOf(piece, bytes.size - at)); out.flush()
                                if (slow) Thread.sleep(100)
                            }
                        }
                    } catch (_: Exception) {
                        // the download was stopped
                    }
                }
                // Closing in every branch ends the exchange even after a 404 or an aborted write.
                exchange.close()
            }
            // A cached pool serves each request on its own thread, so one slow stream doesn't hold
            // up the others.
            executor = java.util.concurrent.Executors.newCachedThreadPool()
            start()
        }
    }

    /**
     * With slow set, /slow/ goes before the name, which switches the server to piecewise sending.
     */
    fun url(name: String, slow: Boolean = false) =
        "http://127.0.0.1:${server.address.port}/${if (slow) "slow/" else ""}$name"
}

/** Calls the API through MainActivity's Bridge, as the page does. */
object Api {
    /**
     * Every answer is parsed as a JSON object, so the job list, which is an array, goes through
     * Device.jobs instead.
     */
    fun json(method: String, path: String, body: String = ""): Pair<Int, JSONObject> =
        Device.request(method, path, body).let { (status, text) -> status to JSONObject(text) }

    fun add(url: String, format: String = "best") =
        json("POST", "/api/jobs", JSONObject().put("url", url).put("format", format).toString())

    /**
     * Reads the whole job list and throws NoSuchElementException if the id isn't in it.
     */
    fun job(id: String) = Device.jobs().first { it.getString("id") == id }

    /** Runs the app until [done] holds for the job, or fails after a minute. */
    fun until(id: String, done: (JSONObject) -> Boolean): JSONObject {
        // 300 rounds with 200 ms of running each make at least the minute; the failure message
        // carries the job's last state.
        repeat(300) {
            val job = job(id)
            if (done(job)) return job
            Device.run(200)
        }
        error("job $id: ${job(id)}")
    }

    /**
     * Finished means any status other than queued or downloading, so failed and cancelled count
     * too.
     */
    fun finished(id: String) = until(id) { it.getString("status") !in setOf("queued", "downloading") }

    fun start() {
        Device.install()
        Device.launch()
        // Checks up to 300 times with 100 ms of running between checks, about 30 s, before
        // failing.
        repeat(300) { if (Downloader.ready) return; Device.run(100) }
        error("engine not ready")
    }
}
