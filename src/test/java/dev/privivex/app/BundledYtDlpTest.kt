/*
 * Exercises BundledYtDlp.install on a temporary target, using the unpacked bundle, as plain JUnit
 * with no Robolectric. A missing or corrupt runtime is replaced by the bundle. A runtime with a
 * newer version is kept without reading the source. A source that fails validation throws, and the
 * existing file stays byte-identical with nothing left beside it. zipapp builds a minimal zip
 * whose yt_dlp/version.py carries the given version, which BundledYtDlp.version reads.
 */
package dev.privivex.app

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class BundledYtDlpTest {
    private val bundle = File("target/aar/library/res/raw/ytdlp")
    private val target = File(Files.createTempDirectory("engine").toFile(), "yt-dlp/yt-dlp")

    private fun zipapp(version: String) = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use {
            it.putNextEntry(ZipEntry("yt_dlp/version.py"))
            it.write("__version__ = '$version'\n".toByteArray())
        }
    }.toByteArray()

    @Test
    fun missingOrCorruptRuntimeIsReplacedByTheBundle() {
        assertTrue(BundledYtDlp.install(target) { bundle.inputStream() })
        assertEquals("2024.09.27", BundledYtDlp.version(target))
        target.writeText("broken")
        assertTrue(BundledYtDlp.install(target) { bundle.inputStream() })
        assertArrayEquals(bundle.readBytes(), target.readBytes())
    }

    @Test
    fun runtimeThatIsNotOlderStays() {
        target.parentFile.mkdirs()
        target.writeBytes(zipapp("2025.01.01"))
        // The source lambda throws if it is called, so this passes only when install decides from
        // the existing file's version alone.
        assertFalse(BundledYtDlp.install(target) { error("not read") })
        assertEquals("2025.01.01", BundledYtDlp.version(target))
    }

    @Test
    fun sourceThatFailsValidationIsRefusedAndTheFileStays() {
        target.parentFile.mkdirs()
        val old = zipapp("2023.01.01")
        target.writeBytes(old)
        // The offered zip holds only version.py; install must refuse it even though its version is
        // newer than the one on disk.
        val refused = runCatching { BundledYtDlp.install(target) { zipapp("2024.09.27").inputStream() } }
        assertTrue(refused.isFailure)
        assertArrayEquals(old, target.readBytes())
        // Only the target remains in its folder, so the refused attempt leaves no temporary file
        // behind.
        assertEquals(listOf("yt-dlp"), target.parentFile.list()!!.toList())
    }
}
