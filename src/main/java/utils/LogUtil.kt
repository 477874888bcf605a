/*
 * Writes debug log lines under the tag Breeno, which the tests read back.
 */
package utils

import android.util.Log

object LogUtil {
    fun log(message: String) {
        Log.d("Breeno", message)
    }
}
