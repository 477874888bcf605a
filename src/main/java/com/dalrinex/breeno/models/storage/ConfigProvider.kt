/*
 * Exposes configuration values to other processes through query on get/<key>. onCreate must run
 * first to build the ConfigHelper. query then checks the last path segment against the known
 * ConfigKey names, and buildValueCursor returns a one-column, one-row cursor holding the value.
 */
package com.dalrinex.breeno.models.storage

import utils.LogUtil

import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

import com.dalrinex.common.ConfigKey

import config.ConfigHelper

import provider.BaseContentProvider

class ConfigProvider: BaseContentProvider() {
    lateinit var helper: ConfigHelper
    /**
     * Key names are collected once per instance, so query can reject unknown segments before it
     * touches helper.
     */
    private val keys = ConfigKey.all.map { it.key }

    companion object {
        val uriMatcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            addURI("com.dalrinex.breeno.openai.config.provider", "get/*", 1)
            addURI("com.dalrinex.breeno.openai.config.provider", "set", 2)
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun onCreate(): Boolean {
        // Without a context no helper can be built, so onCreate reports failure and helper stays
        // uninitialized.
        helper = context?.run { ConfigHelper(this) } ?: return false
        return true
    }

    private fun buildValueCursor(keyPath: String): MatrixCursor? {
        val cursor = MatrixCursor(arrayOf("value"))
        val key = ConfigKey.all.firstOrNull { it.key == keyPath } ?: return null
        val value = helper.read(key)
        LogUtil.log("$keyPath - $value - ${value::class.java.name}")

        val realValue = when (value) {
            is Boolean -> {
                // Cursor has no boolean getter, so booleans go out as 1 or 0; for example, true is
                // read back with getInt(0) == 1.
                if (value) 1 else 0
            }
            else -> value
        }
        cursor.addRow(arrayOf(realValue))

        return cursor
    }

    override fun query(uri: Uri, projection: Array<out String?>?, selection: String?, selectionArgs: Array<out String?>?, sortOrder: String?): Cursor? {
        return when (uriMatcher.match(uri)) {
            1 -> {
                // For a URI ending in get/foo, the segment foo must appear in keys; otherwise the
                // result is null.
                uri.lastPathSegment?.takeIf { keys.contains(it) }?.let {
                    try {
                        // Any exception while reading the value is caught, and the caller sees
                        // null, the same as for an unknown key.
                        buildValueCursor(it)
                    } catch (_: Exception) { null }
                }
            }
            else -> null
        }
    }
}
