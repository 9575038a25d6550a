/*
 * Stand-in for Android's media provider (authority "media"), which Robolectric lacks for files of
 * any type in Download/: it keeps the rows inserted into MediaStore.Downloads in memory and their
 * bytes in a folder under external storage (RELATIVE_PATH/DISPLAY_NAME), and answers insert,
 * update, query, delete and openFile for them. The start and the tests register it.
 */
package dev.privivex.app

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File

class MediaProvider : ContentProvider() {
    private val rows = LinkedHashMap<Long, ContentValues>()
    private var nextId = 1L

    override fun onCreate() = true

    private fun row(uri: Uri) = uri.lastPathSegment?.toLongOrNull()?.let { rows[it] }

    private fun file(values: ContentValues) = File(
        Environment.getExternalStorageDirectory(),
        values.getAsString(MediaStore.Downloads.RELATIVE_PATH) + "/" + values.getAsString(MediaStore.Downloads.DISPLAY_NAME),
    )

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = nextId++
        val row = ContentValues(values).apply { put(MediaStore.Downloads._ID, id) }
        rows[id] = row
        file(row).apply { parentFile?.mkdirs(); writeBytes(ByteArray(0)) }
        return ContentUris.withAppendedId(uri, id)
    }

    @Synchronized
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        val row = row(uri) ?: return 0
        row.putAll(values)
        return 1
    }

    @Synchronized
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val row = row(uri)
        val columns = projection ?: row?.keySet()?.toTypedArray() ?: arrayOf(MediaStore.Downloads._ID)
        return MatrixCursor(columns).apply { if (row != null) addRow(columns.map { row.get(it) }) }
    }

    @Synchronized
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        val row = row(uri) ?: return 0
        rows.remove(row.getAsLong(MediaStore.Downloads._ID))
        file(row).delete()
        return 1
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val row = synchronized(this) { row(uri) } ?: throw java.io.FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(file(row), ParcelFileDescriptor.parseMode(mode))
    }

    override fun getType(uri: Uri): String? = synchronized(this) { row(uri)?.getAsString(MediaStore.Downloads.MIME_TYPE) }
}
