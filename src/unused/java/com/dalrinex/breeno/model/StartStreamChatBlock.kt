package com.dalrinex.breeno.model

import kotlinx.coroutines.flow.catch

/** Sends the message through the chat and collects the response stream, handling stream errors. */
internal class StartStreamChatBlock(
    private val manager: ChatManger,
    private val message: String
) {
    suspend operator fun invoke() {
        // The stream is cold, so nothing is sent until collect runs below.
        val responseFlow = manager.chat.sendMessageStream(message)
        responseFlow
            .catch { error -> SendChatStreamErrorHandler(manager, message).invoke(this, error) }
            .collect(ChatStreamCollector(manager, message))
    }
}
