/*
 * Converts yt-dlp stderr into one of a fixed set of Vietnamese messages. friendly first narrows
 * the text to ERROR: lines through errorLines. For the Instagram site it tests the Instagram login
 * pattern before anything else, then tries the general patterns in a fixed order where the first
 * match wins. diagnostic uses the same narrowing to produce a raw excerpt instead of a mapped
 * message. Several constants here are never returned by friendly, because no pattern maps to them.
 */
package dev.privivex.app

/**
 * Turns yt-dlp's raw stderr into a message a person can act on, in Vietnamese.
 *
 * Matching is done on yt-dlp's own phrasing rather than exit codes, falling
 * back to a generic message when nothing matches.
 */
object Errors {

    /** Shown when no pattern matched and we have nothing better to offer. */
    const val GENERIC =
        "Không tải được video. Hãy thử lại hoặc dùng link khác."

    const val INVALID_URL =
        "Hãy nhập đường dẫn video hợp lệ."

    const val RATE_LIMIT =
        "Nguồn đang giới hạn số yêu cầu. Hãy đợi rồi thử lại."

    const val BOT_CHECK =
        "Nguồn yêu cầu xác minh chống bot. Hãy thử lại sau hoặc đổi mạng (Wi-Fi/4G)."

    const val LOGIN =
        "Video yêu cầu đăng nhập. Ứng dụng chưa hỗ trợ đăng nhập cho nguồn này."

    const val INSTAGRAM_LOGIN =
        "Instagram yêu cầu đăng nhập. Bấm nút Instagram ở góc trên để đăng nhập rồi thử lại."

    const val INSTAGRAM_EXPIRED =
        "Phiên Instagram đã hết hạn. Bấm nút Instagram ở góc trên để đăng nhập lại."

    const val FORBIDDEN =
        "Nguồn từ chối truy cập (403). Hãy thử lại sau."

    const val UNAVAILABLE =
        "Video không công khai, đã bị xóa hoặc không còn khả dụng."

    const val NETWORK =
        "Không kết nối được tới nguồn. Kiểm tra mạng rồi thử lại."

    const val UNSUPPORTED =
        "Trang này chưa được hỗ trợ. Hãy dùng link video trực tiếp hoặc nguồn khác."

    const val FORMAT =
        "Video không có chất lượng này. Hãy chọn Tốt nhất hoặc mức khác."

    const val FFMPEG =
        "Không xử lý được video (ffmpeg)."

    const val OPEN_FAILED =
        "Không mở được file. File có thể đã bị xóa."

    const val EXPORT_FAILED =
        "Không lưu được file vào thư mục Download."

    /**
     * This is a status text and not an error mapping; friendly never returns it.
     */
    const val STARTING =
        "Đang khởi tạo công cụ tải…"

    const val NO_FILE =
        "Nguồn không trả về file tải được (có thể vượt giới hạn dung lượng)."

    const val INIT_FAILED =
        "Không khởi tạo được công cụ tải. Hãy mở lại ứng dụng."

    /**
     * Job.fromStored assigns this to jobs that were restored while still queued or downloading.
     */
    const val INTERRUPTED =
        "Ứng dụng đã đóng khi đang tải. Vui lòng thử lại."

    /**
     * Map raw yt-dlp output to a specific Vietnamese message.
     *
     * [site] and [signedIn] exist for Instagram. Its login failures want
     * *different* text: an anonymous user is asked to sign in, while a user
     * who is already signed in is told the session has expired.
     *
     * An unknown error maps to [GENERIC].
     */
    fun friendly(raw: String?, site: Accounts.Site? = null, signedIn: Boolean = false): String {
        // We want yt-dlp's ERROR: line, not DEBUG: chatter that mentions the
        // same words.
        val text = errorLines(raw.orEmpty())

        // Checked first, because for Instagram the same failure is answered
        // two different ways depending on whether the user is signed in.
        if (site?.key == "instagram" && instagramLogin.containsMatchIn(text)) {
            // The same match gives different text depending only on signedIn.
            return if (signedIn) INSTAGRAM_EXPIRED else INSTAGRAM_LOGIN
        }

        // Order decides ties. For example, "ERROR: Private video. Sign in if you've been granted
        // access" hits login before unavailable, so it returns LOGIN. A 403 that also mentions
        // sign-in returns LOGIN rather than FORBIDDEN.
        return when {
            rateLimit.containsMatchIn(text) -> RATE_LIMIT
            botCheck.containsMatchIn(text) -> BOT_CHECK
            login.containsMatchIn(text) -> LOGIN
            forbidden.containsMatchIn(text) -> FORBIDDEN
            unsupportedUrl.containsMatchIn(text) -> UNSUPPORTED
            formatMissing.containsMatchIn(text) -> FORMAT
            unavailable.containsMatchIn(text) -> UNAVAILABLE
            network.containsMatchIn(text) -> NETWORK
            // Checked last among the specific causes, so a message that also matches an earlier
            // pattern is reported under that cause instead of FFMPEG.
            Regex("ffmpeg|ffprobe", RegexOption.IGNORE_CASE)
                .containsMatchIn(text) -> FFMPEG
            else -> GENERIC
        }
    }

    /** Pull out the lines worth reading from yt-dlp stderr. */
    fun diagnostic(raw: String?): String {
        // takeLast on a String keeps the last 2000 characters, not lines, so the tail of a long
        // error survives.
        val lines = errorLines(raw.orEmpty()).takeLast(2000)
        // Whitespace-only output counts as empty here too.
        if (lines.isBlank()) return "yt-dlp exited without an error message."
        return lines
    }

    private fun errorLines(text: String): String {
        // Prefer ERROR: lines: yt-dlp prefixes warnings and debug output too,
        // and those are noise we do not want shown.
        val errors = text.lines().filter {
            it.trimStart().startsWith("ERROR:", ignoreCase = true)
        }
        // With no ERROR: line at all, the whole text is returned so the patterns still have
        // something to match against.
        return if (errors.isNotEmpty()) errors.joinToString("\n") else text
    }

    /**
     * The word boundaries stop 429 from matching inside longer numbers. The "." in "isn.t" accepts
     * any apostrophe character.
     */
    private val rateLimit = Regex(
        "\\b429\\b|too many requests|rate.?limit|" +
            "this content isn.t available, try again later",
        RegexOption.IGNORE_CASE,
    )

    /**
     * The {0,20} limits require "ip" and "block" to sit close together, in either order, rather
     * than anywhere in the text.
     */
    private val botCheck = Regex(
        "confirm.*(?:not a bot|human)|captcha|ip.{0,20}block|block.{0,20}ip",
        RegexOption.IGNORE_CASE,
    )

    /**
     * The optional separator lets "sign in", "sign-in" and "signin" all match.
     */
    private val login = Regex(
        "sign[ -]?in|log[ -]?in|login|authentication|cookies.*required",
        RegexOption.IGNORE_CASE,
    )

    // Generic 403s. Checked after the Instagram mapping.
    private val forbidden = Regex(
        "\\b403\\b|forbidden|access denied",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Checked before formatMissing and unavailable, so an unsupported-URL error is never reported
     * as a missing video.
     */
    private val unsupportedUrl = Regex(
        "unsupported url",
        RegexOption.IGNORE_CASE,
    )

    private val formatMissing = Regex(
        "requested format.*not available",
        RegexOption.IGNORE_CASE,
    )

    /**
     * These are bare words with no boundaries, so "private" or "404" anywhere in the narrowed text
     * selects UNAVAILABLE when no earlier pattern matched.
     */
    private val unavailable = Regex(
        "private|unavailable|removed|404",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Checked after unavailable, so a timeout line that also says "unavailable" is reported as
     * UNAVAILABLE.
     */
    private val network = Regex(
        "unable to download webpage|failed to resolve|name or service not known|" +
            "no address associated|network is unreachable|timed out|connection (?:reset|refused)",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Instagram failures that are treated as login problems, including
     * an empty media response.
     */
    private val instagramLogin = Regex(
        "login|log in|logged-in|authentication|cookies|" +
            "empty media response|" +
            "not granting access|" +
            "rate-limit reached",
        RegexOption.IGNORE_CASE,
    )
}
