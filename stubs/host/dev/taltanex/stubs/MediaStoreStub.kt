// Stand-in for the phone's MediaStore provider (authority "media"), which Robolectric does not
// have. Rows live in memory; each row's bytes are a real file under the folder given, at
// <relative path>/<display name>. Phone files handed to the picker are rows too, pointing at the
// user's own file.
package dev.taltanex.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.File

class MediaStoreStub : ContentProvider() {
    class Row(val file: File, val values: ContentValues)

    companion object {
        var folder = File("target/phone")
        val rows = linkedMapOf<Long, Row>()
        /** Told of each save that completed (IS_PENDING back to 0) and each entry removed. */
        var print: (String) -> Unit = {}
        private var next = 1L

        /** A file on the phone, as the system picker hands it out. */
        @Synchronized
        fun phoneFile(file: File): Uri {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, file.name); put(MediaStore.MediaColumns.MIME_TYPE, mimeOf(file))
            }
            rows[next] = Row(file.absoluteFile, values)
            return ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), next++)
        }
    }

    override fun onCreate() = true

    private fun row(uri: Uri) = synchronized(MediaStoreStub) { uri.lastPathSegment?.toLongOrNull()?.let(rows::get) }

    override fun insert(uri: Uri, values: ContentValues?): Uri = synchronized(MediaStoreStub) {
        val copy = ContentValues(values ?: ContentValues())
        val directory = File(folder, copy.getAsString(MediaStore.MediaColumns.RELATIVE_PATH).orEmpty())
        val name = copy.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: "$next"
        val file = File(directory, name).takeUnless { it.exists() } ?: File(directory, "$next-$name")
        directory.mkdirs(); file.createNewFile()
        rows[next] = Row(file, copy)
        ContentUris.withAppendedId(uri, next++)
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
        row(uri)?.let { row ->
            val columns = projection ?: arrayOf(MediaStore.MediaColumns.DISPLAY_NAME, OpenableColumns.SIZE)
            MatrixCursor(columns).apply {
                addRow(columns.map { if (it == OpenableColumns.SIZE) row.file.length() else row.values.get(it) ?: if (it == MediaStore.MediaColumns.IS_PENDING) 0 else null })
            }
        }

    override fun getType(uri: Uri) = row(uri)?.values?.getAsString(MediaStore.MediaColumns.MIME_TYPE)

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        val row = row(uri) ?: return 0
        values?.let(row.values::putAll)
        if (values?.getAsInteger(MediaStore.MediaColumns.IS_PENDING) == 0) {
            print("phone: saved ${row.file.path} ${row.file.length()} bytes sha256 ${sha256(row.file.readBytes())}")
        }
        return 1
    }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int = synchronized(MediaStoreStub) {
        val id = uri.lastPathSegment?.toLongOrNull() ?: return 0
        val row = rows.remove(id) ?: return 0
        row.file.delete()
        print("phone: removed ${row.file.path}")
        1
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(row(uri)?.file ?: throw java.io.FileNotFoundException(uri.toString()), ParcelFileDescriptor.parseMode(mode))
}
