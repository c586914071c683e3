// Stand-in for the device's media store, a host part that Robolectric lacks: a plain
// ContentProvider for MediaStore's authority. insert keeps a row, openFile opens a file for it at
// external storage/RELATIVE_PATH/DISPLAY_NAME, update changes the row (IS_PENDING). The start and
// the tests register it, as a device would have it.
package mediastore

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import java.io.File

open class MediaStoreProvider : ContentProvider() {
    val rows = mutableMapOf<Long, ContentValues>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val id = rows.size + 1L
        rows[id] = ContentValues(values)
        return ContentUris.withAppendedId(uri, id)
    }

    fun file(uri: Uri): File {
        val row = rows.getValue(ContentUris.parseId(uri))
        return File(Environment.getExternalStorageDirectory(),
            row.getAsString(MediaColumns.RELATIVE_PATH) + "/" + row.getAsString(MediaColumns.DISPLAY_NAME))
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = file(uri)
        file.parentFile!!.mkdirs()
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        rows.getValue(ContentUris.parseId(uri)).putAll(values)
        return 1
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) = null

    override fun getType(uri: Uri) = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
}
