/*
 * Host part for Robolectric's fake MediaStore, which deletes only by a row's own URI: a device's
 * MediaStore also deletes the rows that a selection matches in a collection (the app deletes by
 * display name and folder). This provider hands every call to the fake one and turns such a
 * delete into deletes of the matching rows.
 */
package standin

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.net.Uri
import android.os.ParcelFileDescriptor
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowContentResolver

class MediaStoreDeletes private constructor(private val fake: ContentProvider) : ContentProvider() {

    companion object {
        fun install() {
            val fake = ShadowContentResolver.getProvider(Uri.parse("content://media")) ?: return
            if (fake is MediaStoreDeletes) return
            val provider = MediaStoreDeletes(fake).apply { attachInfo(RuntimeEnvironment.getApplication(), ProviderInfo().apply { authority = "media" }) }
            ShadowContentResolver.registerProviderInternal("media", provider)
        }
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?) =
        fake.query(uri, projection, selection, args, sortOrder)

    override fun getType(uri: Uri) = fake.getType(uri)

    override fun insert(uri: Uri, values: ContentValues?) = fake.insert(uri, values)

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) =
        fake.update(uri, values, selection, args)

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? = fake.openFile(uri, mode)

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        if (uri.lastPathSegment?.toLongOrNull() != null) return fake.delete(uri, selection, args)
        val ids = fake.query(uri, arrayOf("_id"), selection, args, null)?.use { rows ->
            generateSequence { if (rows.moveToNext()) rows.getLong(0) else null }.toList()
        }.orEmpty()
        return ids.sumOf { fake.delete(ContentUris.withAppendedId(uri, it), null, null) }
    }
}
