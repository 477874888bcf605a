/*
 * Forwards a stream error, with the message that was being sent, to the manager's stream error
 * handling.
 */
package com.dalrinex.breeno.model

import kotlinx.coroutines.flow.FlowCollector

internal class SendChatStreamErrorHandler(
    private val manager: ChatManger,
    private val message: String
) {
    suspend fun invoke(collector: FlowCollector<*>, error: Throwable) {
        manager.handleStreamError(error, message)
    }
}
