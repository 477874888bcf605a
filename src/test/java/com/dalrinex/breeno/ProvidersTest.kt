/*
 * Checks the program's two content providers through the app's ContentResolver. The config
 * provider must serve each setting written by ConfigHelper as a string, with booleans as 1 or 0,
 * defaults for unwritten keys and null for unknown ones. The error provider must turn an insert
 * into a notification whose tap intent opens MainActivity with the error in a dialog. It must also
 * fall back, post nothing or refuse when values are missing, the permission is denied or another
 * path is used.
 */
package com.dalrinex.breeno

import android.app.Notification
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import com.dalrinex.common.ConfigKey
import config.ConfigHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ProvidersTest {
    private val app = RuntimeEnvironment.getApplication()
    private val errorUri = Uri.parse("content://com.dalrinex.breeno.openai.error.provider/error")
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /**
     * A null cursor gives null; otherwise the result is the first column of the first row.
     */
    private fun config(key: String) = app.contentResolver
        .query(Uri.parse("content://com.dalrinex.breeno.openai.config.provider/get/$key"), null, null, null, null)
        ?.use { it.moveToFirst(); it.getString(0) }

    private fun Notification.text(name: String) = extras.getCharSequence(name).toString()

    @Test
    fun savedSettingsAreServed() {
        // Before any write, the default true is served as 1.
        assertEquals("1", config("stream"))
        ConfigHelper(app).write(ConfigKey.STREAM, false)
        ConfigHelper(app).write(ConfigKey.BASE_URL, "http://127.0.0.1:8080/v1/")
        assertEquals("0", config("stream"))
        assertEquals("http://127.0.0.1:8080/v1/", config("base_url"))
        assertEquals("gpt-4o-mini", config("model"))
        assertNull(config("unknown"))
    }

    @Test
    fun errorIsNotifiedAndOpensDialog() {
        // The permission is granted first; errorBranches shows that without it no notification is
        // posted.
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS")
        val values = ContentValues().apply {
            put("error_message", "boom")
            put("stack_trace", "at Hook.run")
            put("should_start_activity", 1)
        }
        assertEquals(errorUri, app.contentResolver.insert(errorUri, values))
        val notification = notifications.single()
        assertEquals("模块发生错误: boom", notification.text(Notification.EXTRA_TITLE))
        assertEquals("at Hook.run", notification.text(Notification.EXTRA_TEXT))

        val intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        // Launching MainActivity with the notification's intent passes the title and message
        // extras that onCreate shows in an AlertDialog.
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("模块发生错误: boom", dialog.title)
        assertEquals("at Hook.run", dialog.message)
    }

    @Test
    fun errorBranches() {
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS")
        // With empty values there is no message, so the title falls back to 未知错误, and without
        // should_start_activity the notification gets no tap intent.
        app.contentResolver.insert(errorUri, ContentValues())
        assertEquals("模块发生错误: 未知错误", notifications.single().text(Notification.EXTRA_TITLE))
        assertNull(notifications.single().contentIntent)

        shadowOf(app).denyPermissions("android.permission.POST_NOTIFICATIONS")
        app.contentResolver.insert(errorUri, ContentValues())
        // The count stays at one because, with the permission denied, the second insert posts
        // nothing.
        assertEquals(1, notifications.size)

        val other = Uri.parse("content://com.dalrinex.breeno.openai.error.provider/other")
        assertNull(app.contentResolver.insert(other, ContentValues()))
    }
}
