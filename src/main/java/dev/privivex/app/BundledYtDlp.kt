/*
 * Installs the bundled yt-dlp zip only when the target is missing, unreadable or older. version
 * reads __version__ from yt_dlp/version.py inside the zip. install streams the source into a temp
 * file beside the target while hashing it, checks both the hash and the version, then renames it
 * over the target in one step.
 */
package dev.privivex.app

import java.io.File
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.zip.ZipFile

/** Validates and atomically promotes the APK-bundled yt-dlp runtime. */
internal object BundledYtDlp {
    /** Expected version and SHA-256 of the bundled runtime. */
    const val VERSION = "2024.09.27"
    const val SHA256 = "30138173b7ffc2c7659e8b58583e9fa991c683f41b3eb182f9e3097e772f1e3b"

    private val versionPattern = Regex("__version__\\s*=\\s*['\"]([^'\"]+)['\"]")

    fun version(file: File): String? =
        try {
            ZipFile(file).use { zip ->
                val entry = zip.getEntry("yt_dlp/version.py") ?: return null
                // Entries larger than 8192 bytes are refused rather than read into memory.
                if (entry.size > 8192) return null
                zip.getInputStream(entry).bufferedReader().use {
                    versionPattern.find(it.readText())?.groupValues?.get(1)
                }
            }
        } catch (_: Exception) {
            // Any failure, such as a missing file or a non-zip, yields null, which install treats
            // as needing repair.
            null
        }

    /**
     * Keeps a self-updated runtime when its version is not older than the bundled
     * one, and repairs a missing or corrupt file. Returns true when the bundled
     * runtime was installed.
     */
    fun install(target: File, source: () -> InputStream): Boolean {
        val current = version(target)
        // Plain string comparison works for zero-padded dates, e.g. "2024.10.01" >= "2024.09.27"
        // keeps a newer self-update.
        if (current != null && current >= VERSION) return false

        val directory = target.parentFile
            ?: throw IllegalArgumentException("Downloader path needs a parent directory")
        if (!directory.isDirectory && !directory.mkdirs()) {
            throw IllegalStateException("Cannot create downloader directory")
        }
        // Creating the temp file in the target's directory keeps ATOMIC_MOVE on one filesystem.
        val temporary = File.createTempFile("yt-dlp-", ".tmp", directory)
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            source().use { input ->
                temporary.outputStream().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                    }
                    // Syncing before the rename keeps a crash from leaving a renamed but
                    // incomplete file.
                    output.fd.sync()
                }
            }
            // Masking with 0xff makes negative bytes print as two hex digits, e.g. byte -1 gives
            // "ff".
            val actual = digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
            if (actual != SHA256 || version(temporary) != VERSION) {
                throw IllegalStateException("Bundled yt-dlp validation failed")
            }
            Files.move(
                temporary.toPath(),
                target.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
            return true
        } finally {
            // After a successful move the temp path is gone, so this only removes a partial or
            // rejected copy.
            temporary.delete()
        }
    }
}
