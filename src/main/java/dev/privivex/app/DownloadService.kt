/*
 * Keeps a foreground notification in step with the downloads that are still running.
 * onStartCommand puts the service in the foreground, sets a Downloader change callback that posts
 * onto the main thread, and runs one update at once. Bursts of change events go through throttled,
 * which merges them into at most one refresh per second. Each update either posts a new
 * notification from build or, when nothing is active, clears the callback and stops the service.
 */
package dev.privivex.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Handler
import android.os.IBinder
import android.os.Looper

/**
 * Foreground service that shows a live-progress notification while
 * downloads are active, and stops itself once none are left.
 */
class DownloadService : Service() {

    /**
     * Bound to the main looper, so every posted throttled and refresh call runs on the main
     * thread, the same thread as onStartCommand.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Wall-clock time of the last update in milliseconds. onStartCommand's direct update call sets
     * it before any throttled call can read it.
     */
    private var lastUpdate = 0L

    // A single pending refresh. Must be a field so that each re-post can
    // remove the previous one instead of queueing another.
    private val refresh = Runnable { update() }

    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.channel_downloads),
                NotificationManager.IMPORTANCE_LOW)
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This runs on every start command, so a second start while already running just reposts
        // the same notification ID.
        startForeground(ID, build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        // Refresh at most once per second, and stop as soon as nothing
        // is downloading.
        Downloader.onChange = { handler.post { throttled() } }
        // The immediate update stops the service at once if nothing is active. It also stamps
        // lastUpdate so the throttle counts from now.
        update()
        return START_NOT_STICKY
    }

    private fun throttled() {
        // Example: if the last update was 400 ms ago, wait is 600 and a refresh is posted for 600
        // ms later. If it was 1500 ms ago, wait is -500 and update runs at once.
        val wait = 1000 - (System.currentTimeMillis() - lastUpdate)
        // Dropping any queued refresh first keeps at most one in the queue, however many change
        // events arrive.
        handler.removeCallbacks(refresh)
        if (wait <= 0) update() else handler.postDelayed(refresh, wait)
    }

    private fun update() {
        lastUpdate = System.currentTimeMillis()
        if (!Downloader.hasActive()) {
            // Nothing left to show. Stop cleanly rather than sitting as a
            // blank notification.
            Downloader.onChange = null
            // The notification is removed before stopSelf so no stale progress is left behind.
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return
        }
        getSystemService(NotificationManager::class.java).notify(ID, build())
    }

    private fun build(): Notification {
        // When top is null, the title falls back to the waiting text and the progress bar is
        // indeterminate. Otherwise its percent is truncated, so 42.7 shows as 42.
        val (count, top) = Downloader.activeSummary()
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(top?.title ?: getString(R.string.waiting))
            .setContentText(getString(R.string.active_downloads, count))
            .setProgress(100, (top?.percent ?: 0.0).toInt(), top == null)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(open)
            .build()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Removing every pending refresh keeps update from running on a destroyed service.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "downloads"
        private const val ID = 1
    }
}
