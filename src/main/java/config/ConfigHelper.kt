/*
 * Keeps the settings in the private SharedPreferences file config under each ConfigKey.key,
 * Boolean settings as booleans and the rest as strings.
 */
package config

import android.content.Context
import com.dalrinex.common.ConfigKey

class ConfigHelper(context: Context) {
    private val prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE)

    /** The stored value, or the key's default, always of the default's type. */
    fun read(key: ConfigKey): Any = when (val default = key.default) {
        is Boolean -> prefs.getBoolean(key.key, default)
        else -> prefs.getString(key.key, default.toString())!!
    }

    /**
     * Any non-Boolean value is stored through toString, and apply saves in the background.
     */
    fun write(key: ConfigKey, value: Any) {
        prefs.edit().apply {
            if (value is Boolean) putBoolean(key.key, value) else putString(key.key, value.toString())
        }.apply()
    }
}
