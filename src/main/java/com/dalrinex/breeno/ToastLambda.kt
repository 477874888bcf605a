/*
 * Shows a short toast with a fixed message in the given context each time it is invoked.
 */
package com.dalrinex.breeno

import android.content.Context
import android.widget.Toast

internal class ToastLambda(
    private val context: Context,
    private val message: String
) {
    operator fun invoke() = Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}
