package com.dalrinex.breeno.ui

import android.content.Context
import com.dalrinex.breeno.ToastLambda

/**
 * Every event is handled with the same autoCompletedStr given when collection started; later
 * values are never seen.
 */
suspend fun collectEvents(
    viewModel: MainViewModel,
    context: Context,
    autoCompletedStr: String,
) {
    // Collecting a shared flow never completes; this only ends when the caller is cancelled
    viewModel.events.collect { event ->
        onInputEvent(context, autoCompletedStr, event)
    }
}

fun onInputEvent(context: Context, autoCompletedStr: String, event: InputEvent) {
    when (event) {
        InputEvent.AutoCompleted -> ToastLambda(context, autoCompletedStr)()
    }
}
