/*
 * Drives download jobs end to end through the Bridge. Each test starts the app with Api.start and
 * adds jobs pointing at the local Videos server. It then polls GET /api/jobs with Api.until or
 * Api.finished while the main looper runs. Saved files are checked under Device.saved, which the
 * media provider fills. The tests cover lookup, two concurrent downloads, error mapping, duplicate
 * and full-queue answers, cancel with the queue moving on, retry, delete, opening a saved file,
 * the running notification and restart recovery.
 */
package dev.privivex.app

import android.net.Uri
import com.yausername.youtubedl_android.YoutubeDL
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Each download job through MainActivity's Bridge, as the start drives it. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    @Before
    fun start() = Api.start()

    /**
     * Job answers carry the job's id at the top level of the JSON body.
     */
    private fun id(answer: Pair<Int, JSONObject>) = answer.second.getString("id")

    @Test
    fun lookUpGivesTitleAndPlatformAndRefusesBadUrls() {
        // The link is percent-encoded so it travels as a single query value.
        val (status, info) = Api.json("GET", "/api/info?url=" + Uri.encode(Videos.url("Clip.mp4")))
        assertEquals(200, status)
        assertEquals("Clip", info.getString("title"))
        assertEquals("Generic", info.getString("platform"))
        // An ftp link is refused with 400 and INVALID_URL even though its host is the local
        // server.
        val bad = Api.json("GET", "/api/info?url=" + Uri.encode("ftp://127.0.0.1/Clip.mp4"))
        assertEquals(400 to Errors.INVALID_URL, bad.first to bad.second.getString("error"))
    }

    @Test
    fun downloadsLandInDownloadsTwoAtOnce() {
        val video = id(Api.add(Videos.url("Clip.mp4")))
        val audio = id(Api.add(Videos.url("Song.mp4"), "audio"))
        // Both jobs are downloading right after being added, so two run at once.
        assertEquals(setOf("downloading"), setOf(Api.job(video), Api.job(audio)).map { it.getString("status") }.toSet())
        val done = Api.finished(video)
        assertEquals("completed", done.getString("status"))
        // The expected name is the served file's base name, then the same name again in brackets.
        assertEquals("Clip [Clip].mp4", done.getString("filename"))
        assertEquals(File(Device.saved, "Clip [Clip].mp4").length(), done.getLong("size"))
        // The audio format yields an mp3 named the same way.
        assertEquals("Song [Song].mp3", Api.finished(audio).getString("filename"))
        assertTrue(File(Device.saved, "Song [Song].mp3").length() > 0)
        val ids = Device.jobs().map { it.getString("id") }
        // The job list follows creation order, so the earlier video comes before the audio.
        assertTrue(ids.indexOf(video) < ids.indexOf(audio))
    }

    @Test
    fun failuresAndBadRequests() {
        // The served clip is 160x120, so asking for 720p finds no matching format and ends with
        // FORMAT.
        val tall = id(Api.add(Videos.url("Small.mp4"), "720p"))
        // Names in Videos.missing answer 404, which the job reports as UNAVAILABLE.
        Videos.missing += "Gone.mp4"
        val gone = id(Api.add(Videos.url("Gone.mp4")))
        assertEquals(Errors.FORMAT, Api.finished(tall).getString("error"))
        assertEquals(Errors.UNAVAILABLE, Api.finished(gone).getString("error"))
        // An unknown format is refused at once with 400, not queued to fail later.
        assertEquals(400, Api.add(Videos.url("Clip.mp4"), "4k").first)
        assertEquals(400, Api.add("not a link").first)
        assertEquals(400, Api.json("POST", "/api/jobs", "{").first)
    }

    @Test
    fun sameActiveJobIsAnsweredAgainAndTheQueueHoldsAHundred() {
        val first = Api.add(Videos.url("Twice.mp4", slow = true))
        assertEquals(202, first.first)
        // Adding the same link while its job is active returns that job again, with 200 instead of
        // 202.
        val again = Api.add(Videos.url("Twice.mp4", slow = true))
        assertEquals(200 to id(first), again.first to id(again))
        Api.json("POST", "/api/jobs/${id(first)}/cancel")
        val stored = JSONArray()
        repeat(100) { stored.put(JSONObject().put("id", "old$it").put("url", "http://127.0.0.1/$it").put("format", "best").put("createdAt", it).put("status", "completed")) }
        // Relaunching reads this jobs.json, so the list holds a hundred finished jobs and the next
        // add answers 429. Afterwards DELETE empties the list.
        File(Device.app.filesDir, "jobs.json").writeText(stored.toString())
        Device.launch()
        val full = Api.add(Videos.url("More.mp4"))
        assertEquals(429, full.first)
        for (job in Device.jobs()) Api.json("DELETE", "/api/jobs/${job.getString("id")}")
    }

    @Test
    fun cancelStopsTheJobAndTheNextQueuedStarts() {
        // Slow downloads keep A and B busy long enough that C still waits queued, so only two run
        // at once here.
        val (a, b, c) = listOf("A.mp4", "B.mp4", "C.mp4").map { id(Api.add(Videos.url(it, slow = true))) }
        Api.until(a) { it.getDouble("percent") > 0 }
        assertEquals("queued", Api.job(c).getString("status"))
        // Cancel answers with the job already marked cancelled.
        assertEquals("cancelled", Api.json("POST", "/api/jobs/$a/cancel").second.getString("status"))
        // Cancelling A frees a slot, and C moves to downloading.
        Api.until(c) { it.getString("status") == "downloading" }
        Api.json("POST", "/api/jobs/$b/cancel"); Api.json("POST", "/api/jobs/$c/cancel")
        Device.run(1000)
        assertEquals("cancelled", Api.job(a).getString("status"))
        // A cancelled download leaves no file in Download/.
        assertFalse(File(Device.saved, "A [A].mp4").exists())
        // Cancelled while its file is being copied into Downloads: the copy goes too.
        val d = id(Api.add(Videos.url("D.mp4")))
        // The current listener is kept so the wrapper below can still call it after its own check.
        val service = Downloader.onChange
        // The check runs on every change notice, so D is cancelled at the first notice whose
        // active phase is the saving step.
        Downloader.onChange = {
            if (Downloader.activeSummary().second?.phase == "Đang lưu vào Download…") Downloader.cancel(d)
            service?.invoke()
        }
        assertEquals("cancelled", Api.finished(d).getString("status"))
        // The job's work folder goes last, once its run is over.
        Api.until(d) { !File(Device.app.cacheDir, "jobs/$d").exists() }
        assertFalse(File(Device.saved, "D [D].mp4").exists())
    }

    @Test
    fun retryRunsAFailedJobAgainButNotACompletedOne() {
        Videos.missing += "Late.mp4"
        val late = id(Api.add(Videos.url("Late.mp4")))
        // The first run gets the 404 and fails.
        assertEquals("failed", Api.finished(late).getString("status"))
        Videos.missing -= "Late.mp4"
        val (status, queued) = Api.json("POST", "/api/jobs/$late/retry")
        // Now that the link is served again, retry answers 202 with the error cleared.
        assertEquals(202 to "", status to queued.getString("error"))
        assertEquals("completed", Api.finished(late).getString("status"))
        // Retrying a completed job answers 409.
        assertEquals(409, Api.json("POST", "/api/jobs/$late/retry").first)
    }

    @Test
    fun deleteDropsAFinishedJobOnly() {
        val active = id(Api.add(Videos.url("Busy.mp4", slow = true)))
        // An active job can't be deleted; it has to be cancelled first.
        assertEquals(409, Api.json("DELETE", "/api/jobs/$active").first)
        Api.json("POST", "/api/jobs/$active/cancel")
        assertEquals(200, Api.json("DELETE", "/api/jobs/$active").first)
        assertFalse(Device.jobs().any { it.getString("id") == active })
        // An unknown id answers 404.
        assertEquals(404, Api.json("DELETE", "/api/jobs/nope").first)
    }

    @Test
    fun openStartsAViewerUntilTheFileIsGone() {
        val id = id(Api.add(Videos.url("Open.mp4")))
        Api.finished(id)
        // An empty string from openFile means a viewer was started; a failure returns an error
        // code instead.
        assertEquals("", Device.bridge.openFile(id))
        val view = shadowOf(Device.app).nextStartedActivity
        assertEquals("android.intent.action.VIEW" to "video/mp4", view.action to view.type)
        // Deleting the content URI through the provider removes the saved row and file, so the
        // next open fails with OPEN_FAILED.
        assertEquals(1, Device.app.contentResolver.delete(view.data!!, null, null))
        assertEquals(Errors.OPEN_FAILED, Device.bridge.openFile(id))
    }

    @Test
    fun notificationFollowsTheRunningJobAndGoesWhenNoneAre() {
        val id = id(Api.add(Videos.url("Shown.mp4", slow = true)))
        // Waiting for progress first means the service has a running job to show.
        val job = Api.until(id) { it.getDouble("percent") > 0 }
        Device.run(1200)
        val shown = Device.notification()
        assertTrue(shown, shown.startsWith("Shown | 1 lượt tải đang chạy | "))
        // The number before the slash is the shown progress; it may be ahead of the earlier
        // reading but not behind it.
        assertTrue(shown, shown.substringAfterLast("| ").substringBefore("/").toInt() >= job.getDouble("percent").toInt())
        Api.json("POST", "/api/jobs/$id/cancel")
        Device.run(1200)
        // Once no job runs, the notification is gone.
        assertEquals("none", Device.notification())
    }

    @Test
    fun restartRestoresJobsAndFailsTheActiveOne() {
        val done = id(Api.add(Videos.url("Kept.mp4")))
        Api.finished(done)
        val active = id(Api.add(Videos.url("Cut.mp4", slow = true)))
        Api.until(active) { it.getDouble("percent") > 0 }
        // Ending the yt-dlp run by job id and relaunching models a process death. The reloaded job
        // that was downloading comes back failed with INTERRUPTED, and the finished one stays
        // completed.
        YoutubeDL.getInstance().destroyProcessById(active)
        Device.launch()
        assertEquals("completed", Api.job(done).getString("status"))
        val cut = Api.job(active)
        assertEquals("failed" to Errors.INTERRUPTED, cut.getString("status") to cut.getString("error"))
    }
}
