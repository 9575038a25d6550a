/*
 * Pins the rules under the jobs, each by a direct call with no app launched. One test covers how
 * Errors.friendly maps raw yt-dlp output to error codes. Another covers how Instagram's combined
 * message depends on the site and on the sign-in state. The last two cover which links
 * Downloader.validUrl accepts and how Job.fromStored revives saved jobs.
 */
package dev.privivex.app

import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the download jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun friendlyTakesErrorLinesAndTheFirstMatchingCause() {
        assertEquals(Errors.LOGIN, Errors.friendly("ERROR: Private video. Sign in if you've been granted access"))
        // With both a login hint and a 403 in one line the answer is LOGIN; the 403 alone on the
        // next line gives FORBIDDEN.
        assertEquals(Errors.LOGIN, Errors.friendly("ERROR: HTTP Error 403: Forbidden; login required"))
        assertEquals(Errors.FORBIDDEN, Errors.friendly("ERROR: unable to download video data: HTTP Error 403: Forbidden"))
        assertEquals(Errors.RATE_LIMIT, Errors.friendly("ERROR: HTTP Error 429: Too Many Requests"))
        // Only the ERROR line decides: the warning mentions signing in, yet the result is
        // UNSUPPORTED.
        assertEquals(Errors.UNSUPPORTED, Errors.friendly("WARNING: sign in to see more\nERROR: Unsupported URL: https://x.org/"))
        assertEquals(Errors.NETWORK, Errors.friendly("ERROR: Unable to download webpage: timed out"))
        // Text without an ERROR prefix still maps, here to FFMPEG.
        assertEquals(Errors.FFMPEG, Errors.friendly("ffprobe not found"))
        // Null output gives GENERIC.
        assertEquals(Errors.GENERIC, Errors.friendly(null))
    }

    @Test
    fun instagramLoginFailuresDependOnTheSession() {
        val raw = "ERROR: [Instagram] abc: Requested content is not available, rate-limit reached or login required"
        val instagram = Accounts.site("instagram")
        // The same message gives INSTAGRAM_LOGIN without a session, INSTAGRAM_EXPIRED with one,
        // and RATE_LIMIT when no site is passed.
        assertEquals(Errors.INSTAGRAM_LOGIN, Errors.friendly(raw, instagram, signedIn = false))
        assertEquals(Errors.INSTAGRAM_EXPIRED, Errors.friendly(raw, instagram, signedIn = true))
        assertEquals(Errors.RATE_LIMIT, Errors.friendly(raw))
    }

    @Test
    fun validUrlTakesHttpLinksWithAHostOnly() {
        // Surrounding spaces are trimmed from an accepted link.
        assertEquals("https://example.com/v?id=1", Downloader.validUrl("  https://example.com/v?id=1 "))
        // Null, blank, a non-http scheme, an empty host, user info and an over-long link each
        // throw ApiError with 400 and INVALID_URL.
        for (bad in listOf(null, "  ", "ftp://example.com/v", "https:///v", "http://user:pw@example.com/", "http://x.org/" + "a".repeat(4096))) {
            val error = assertThrows(ApiError::class.java) { Downloader.validUrl(bad) }
            assertEquals(400 to Errors.INVALID_URL, error.status to error.message)
        }
    }

    @Test
    fun storedJobsComeBackFinished() {
        // Builds a minimal saved job; a null status leaves the key out.
        fun stored(status: String?) = JSONObject().put("id", "j").put("url", "http://x.org/v").put("format", "best")
            .put("createdAt", 1L).put("filename", "v.mp4").also { if (status != null) it.put("status", status) }
        val done = Job.fromStored(stored("completed"))
        assertEquals("completed" to "v.mp4", done.status to done.filename)
        for (status in listOf("queued", "downloading")) {
            // A job saved while queued or downloading comes back failed with INTERRUPTED rather
            // than resuming.
            val cut = Job.fromStored(stored(status))
            assertEquals("failed" to Errors.INTERRUPTED, cut.status to cut.error)
        }
        // With no status key the job comes back failed with an empty error.
        assertEquals("failed" to "", Job.fromStored(stored(null)).let { it.status to it.error })
        // An object holding only an id throws JSONException.
        assertThrows(JSONException::class.java) { Job.fromStored(JSONObject().put("id", "j")) }
    }
}
