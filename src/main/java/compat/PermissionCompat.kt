package compat

import android.content.Context

object PermissionCompat {
    fun checkSelfPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)
}
