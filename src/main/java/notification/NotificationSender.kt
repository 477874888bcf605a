package notification

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import java.util.concurrent.atomic.AtomicInteger

class NotificationSender(private val context: Context) {
    /** Each notification gets its own id, so a new one never replaces an earlier one. */
    fun send(notification: Notification) {
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(nextId.incrementAndGet(), notification)
    }

    companion object {
        /**
         * Shared by all senders and starting at 0, so the first id is 1; it resets with the
         * process.
         */
        private val nextId = AtomicInteger()
    }
}
