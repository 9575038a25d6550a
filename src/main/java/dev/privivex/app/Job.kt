/*
 * Holds one download's mutable progress and result fields, along with two JSON forms. toJson
 * builds the public snapshot, and toStored adds contentUri and mime for persistence. fromStored
 * rebuilds a Job from that stored form and turns any job still marked active into a failure with
 * the INTERRUPTED message.
 */
package dev.privivex.app

import android.net.Uri
import org.json.JSONObject

class Job(
    val id: String,
    val url: String,
    val format: String,
    val createdAt: Long,
) {
    var status = "queued"
    var percent = 0.0
    /**
     * Falls back to "Video" when Uri.parse finds no host, as with a string that has no scheme.
     */
    var title: String = Uri.parse(url).host ?: "Video"
    var speed = ""
    var eta = ""
    var phase = "Đang chờ"
    var error = ""
    var filename = ""
    var contentUri = ""
    var mime = ""
    var size = 0L

    /**
     * Only "queued" and "downloading" count as active. Every other status, including unknown ones,
     * counts as finished.
     */
    val active: Boolean get() = status == "queued" || status == "downloading"

    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("url", url)
        .put("format", format)
        .put("title", title)
        .put("status", status)
        .put("percent", percent)
        .put("speed", speed)
        .put("eta", eta)
        .put("phase", phase)
        .put("error", error)
        .put("createdAt", createdAt)
        // TTL is irrelevant on-device.
        .put("expiresAt", Long.MAX_VALUE / 1000)
        .put("filename", filename)
        .put("size", size)

    /**
     * put returns the same JSONObject, so these two keys are added to the fresh object that toJson
     * built.
     */
    fun toStored(): JSONObject = toJson()
        .put("contentUri", contentUri)
        .put("mime", mime)

    companion object {
        // getString and getLong throw JSONException when id, url, format or createdAt is missing.
        // The remaining fields use opt defaults instead.
        fun fromStored(o: JSONObject) = Job(o.getString("id"), o.getString("url"), o.getString("format"), o.getLong("createdAt"))
            .also {
                it.title = o.optString("title", it.title)
                // A record with no status loads as failed instead of queued.
                it.status = o.optString("status", "failed")
                it.percent = o.optDouble("percent", 0.0)
                it.phase = o.optString("phase")
                it.error = o.optString("error")
                it.filename = o.optString("filename")
                it.size = o.optLong("size")
                it.contentUri = o.optString("contentUri")
                it.mime = o.optString("mime")
                // A job saved mid-download cannot come back as running; it always loads as failed
                // with the INTERRUPTED message.
                if (it.active) {
                    it.status = "failed"
                    it.error = Errors.INTERRUPTED
                }
            }
    }
}
