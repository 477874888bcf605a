/*
 * Gives subclasses empty answers for query, getType, update and delete (a null cursor, a null
 * type, zero rows changed), so a subclass overrides only what it serves and still has to implement
 * insert and onCreate.
 */
package provider

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri

/** A provider that answers nothing but what a subclass overrides. */
abstract class BaseContentProvider : ContentProvider() {
    override fun query(uri: Uri, projection: Array<out String?>?, selection: String?, selectionArgs: Array<out String?>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String?>?): Int = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String?>?): Int = 0
}
