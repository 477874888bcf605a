/*
 * Sends one user message through the chat's client and streams the reply to a collector. The
 * message joins the chat history and the pending text is reset before the request is built, and
 * ChatChunkCollector fills a shared buffer and flag as chunks arrive. Once the stream ends, a
 * non-empty reply is recorded on the chat and a final chunk with the full text is emitted, while
 * failures go to SendMessageStreamErrorHandler.
 */
package com.dalrinex.breeno.model.llm

import com.aallam.openai.api.chat.ChatCompletionRequest
import com.aallam.openai.api.chat.ChatMessage
import com.aallam.openai.api.core.Role
import com.aallam.openai.api.model.ModelId
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlin.jvm.internal.Ref
import stream.StreamChunk

internal class SendMessageStreamBlock(
    private val chat: Chat,
    private val message: String
) {
    suspend fun invoke(collector: FlowCollector<StreamChunk>) {
        try {
            chat.messages.add(ChatMessage(role = Role.User, content = message))
            chat.pending = ""

            // toList copies the history, so later additions to chat.messages do not alter this
            // request.
            val request = ChatCompletionRequest(
                model = ModelId(chat.modelId),
                messages = chat.messages.toList()
            )

            val buffer = StringBuilder()
            val receivedChunk = Ref.BooleanRef()

            chat.client.chatCompletions(request)
                .catch { error ->
                    SendMessageStreamErrorHandler(chat, collector, message).invoke(error)
                }
                .collect(ChatChunkCollector(buffer, collector, receivedChunk))

            val finalText = buffer.toString()
            // An empty reply is not recorded, but the final chunk is still emitted with empty
            // text.
            if (finalText.isNotEmpty()) {
                if (receivedChunk.element) {
                    chat.recordReply(finalText)
                } else {
                    chat.recordReply(finalText)
                }
            }

            collector.emit(StreamChunk(finalText, true, true))
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the catch-all below cannot swallow it and stop the
            // coroutine from ending.
            throw e
        } catch (e: Exception) {
            // Other failures anywhere above, including emit, go to the same handler as stream errors.
            SendMessageStreamErrorHandler(chat, collector, message).invoke(e)
        }
    }
}
