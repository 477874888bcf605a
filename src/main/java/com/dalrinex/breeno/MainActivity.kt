/*
 * Builds one scrolling screen with a field per ConfigKey, a save button, and a text input with a
 * complete button. Saving writes every field through ConfigHelper and then has MainViewModel start
 * a fresh chat, so later completions use the new settings. Completing runs on the activity's
 * MainScope and puts the reply into the input. The same scope collects the view model's events
 * until onDestroy cancels it.
 */
package com.dalrinex.breeno

import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import com.dalrinex.breeno.ui.MainViewModel
import com.dalrinex.breeno.ui.collectEvents
import com.dalrinex.common.ConfigKey
import config.ConfigHelper
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class MainActivity : Activity() {
    private val scope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val helper = ConfigHelper(this)
        val viewModel = MainViewModel(helper)
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

        // One field per setting: a check box for a boolean, a text field for a string.
        val fields = ConfigKey.all.associateWith { key ->
            val value = helper.read(key)
            // ConfigHelper.read returns a value of the key's default type, so STREAM (default
            // true) gets a check box and API_KEY, BASE_URL and MODEL get text fields.
            val field = if (value is Boolean) {
                CheckBox(this).apply { text = key.key; isChecked = value }
            } else {
                EditText(this).apply { hint = key.key; setText(value.toString()) }
            }
            // The tag is the key name, and MainActivityTest finds fields, buttons and the input by
            // their tags, so renaming a key or tag breaks those lookups.
            field.tag = key.key
            layout.addView(field)
            field
        }
        layout.addView(Button(this).apply {
            text = "保存设置"
            tag = "save"
            setOnClickListener {
                // Every field is written back, changed or not: a check box as a Boolean, a text
                // field as its string.
                fields.forEach { (key, field) ->
                    helper.write(key, if (field is CheckBox) field.isChecked else field.text.toString())
                }
                // Without the reset, the existing Chat would keep its old client, model and
                // history.
                viewModel.resetChat()
            }
        })

        val input = EditText(this).apply { hint = "输入文字"; tag = "input" }
        layout.addView(input)
        layout.addView(Button(this).apply {
            text = "补全"
            tag = "complete"
            setOnClickListener {
                scope.launch {
                    // A null result, from blank input or no reply, leaves the typed text in place.
                    viewModel.complete(input.text.toString())?.let { input.setText(it) }
                }
            }
        })
        setContentView(ScrollView(this).apply { addView(layout) })

        scope.launch { collectEvents(viewModel, this@MainActivity, getString(R.string.auto_completed)) }

        // Opened from an error notification of ErrorProvider.
        intent.getStringExtra("notification_title")?.let { title ->
            AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(intent.getStringExtra("notification_message"))
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf("android.permission.POST_NOTIFICATIONS"), 0)
        }
    }

    override fun onDestroy() {
        // Cancelling the scope stops any running completion and the event collection started in
        // onCreate.
        scope.cancel()
        super.onDestroy()
    }
}
