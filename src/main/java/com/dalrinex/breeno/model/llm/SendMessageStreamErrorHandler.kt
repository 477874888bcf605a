/*
 * Passes a stream error, together with the collector and the sent message, to the chat's own
 * stream error handling.
 */
package com.dalrinex.breeno.model.llm

import kotlinx.coroutines.flow.FlowCollector
import stream.StreamChunk

internal class SendMessageStreamErrorHandler(
    private val chat: Chat,
    private val collector: FlowCollector<StreamChunk>,
    private val message: String
) {
    suspend fun invoke(error: Throwable) {
        chat.handleStreamError(collector, error, message)
    }
}
