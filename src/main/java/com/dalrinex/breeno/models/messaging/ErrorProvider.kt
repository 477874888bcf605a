/*
 * Receives error reports through a content-provider insert and turns each one into a high-priority
 * notification and a log entry. A caller inserts into the error path with a message, a stack trace
 * and an optional flag. insert matches the URI, creates the notification channel, builds an
 * optional tap intent into MainActivity and the notification, then passes it to NotificationSender
 * when posting is allowed. No report is stored, and the only state is the static URI matcher.
 */
package com.dalrinex.breeno.models.messaging

import utils.LogUtil

import notification.NotificationSender

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.UriMatcher
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

import com.dalrinex.breeno.MainActivity
import com.dalrinex.breeno.R

import provider.BaseContentProvider

class ErrorProvider: BaseContentProvider() {
    companion object {
        /**
         * Only the error path on this authority maps to code 1; any other URI gives NO_MATCH, so
         * insert returns null.
         */
        val uriMatcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            addURI("com.dalrinex.breeno.openai.error.provider", "error", 1)
        }

    }

    @SuppressLint("MissingPermission")
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return when (uriMatcher.match(uri)) {
            1 -> {
                // Missing values fall back to a fixed message and an empty stack trace, so even a
                // null ContentValues still produces a notification.
                val errorMessage = values?.getAsString("error_message") ?: "未知错误"
                val stackTrace = values?.getAsString("stack_trace") ?: ""
                // getAsInteger gives null for an absent key, and null == 1 is false, so only an
                // explicit 1 makes tapping the notification open MainActivity.
                val shouldStartActivity = values?.getAsInteger("should_start_activity") == 1
                val clsToStart = if (shouldStartActivity) {
                    MainActivity::class.java
                } else null

                // 显示通知
                context?.run {
                    val title = "模块发生错误: $errorMessage"
                    // Creating a channel whose ID already exists adds no duplicate, so running
                    // this on every report registers it only the first time.
                    val channel = NotificationChannel(
                        "niki_breeno_report_channel", "错误报告", NotificationManager.IMPORTANCE_HIGH
                    ).apply {
                        description = "模块错误报告"
                    }
                    (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
                    val pendingIntent = clsToStart?.let { cls ->
                        val intent = Intent(this, cls).apply {
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            putExtra("notification_title", title)
                            putExtra("notification_message", stackTrace)
                        }
                        // Request code 0 with FLAG_UPDATE_CURRENT makes every report reuse one
                        // PendingIntent and overwrite its extras, so tapping an older notification
                        // shows the latest title and trace.
                        PendingIntent.getActivity(
                            this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )
                    }
                    val builder = Notification.Builder(this, "niki_breeno_report_channel").apply {
                        setSmallIcon(R.drawable.jungou)
                        setContentTitle(title)
                        setContentText(stackTrace)
                        setPriority(Notification.PRIORITY_MAX)
                        setCategory(Notification.CATEGORY_ERROR)
                        setAutoCancel(true)
                        pendingIntent?.run {
                            setContentIntent(this@run)
                        }
                    }
                    val sender = NotificationSender(this)
                    // Android 13+ 需要通知权限
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // On API 33 and above the notification is skipped without notice when the
                        // runtime permission is not granted; older versions post with no check.
                        if (checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {
                            sender.send(builder.build())
                        }
                    } else {
                        sender.send(builder.build())
                    }
                }

                // Logging still runs when context is null and no notification was shown.
                LogUtil.log("收到 Hook 模块的错误: $errorMessage\n堆栈跟踪:\n$stackTrace")
                // Returning the request URI marks success; callers get null only for an unmatched
                // URI.
                uri
            }

            else -> null
        }
    }

    override fun onCreate(): Boolean {
        return true
    }
}
