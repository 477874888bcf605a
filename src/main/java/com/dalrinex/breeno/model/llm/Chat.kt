package com.dalrinex.breeno.model.llm

import chatoutput.ChatOutput
import com.aallam.openai.api.chat.ChatMessage
import com.aallam.openai.api.core.Role
import com.aallam.openai.client.OpenAI
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.last
import stream.StreamChunk
import utils.LogUtil

/** One conversation with the model; [messages] is the history sent with every turn. */
class Chat(
    val client: OpenAI,
    val modelId: String
) {
    /**
     * Every turn adds here; a reset replaces the Chat rather than clearing this.
     */
    val messages = mutableListOf<ChatMessage>()
    var pending = ""

    fun recordReply(text: String) {
        messages.add(ChatMessage(role = Role.Assistant, content = text))
    }

    /** Reports the failed turn; the stream then ends without a reply. */
    fun handleStreamError(collector: FlowCollector<StreamChunk>, error: Throwable, message: String) {
        // Tests match the text before the first newline: "对话失败: " plus the message.
        LogUtil.log("对话失败: $message\n$error")
    }

    fun sendMessageStream(message: String): Flow<ChatOutput> = flow {
        SendMessageStreamBlock(this@Chat, message).invoke(this)
    }

    /**
     * last() throws NoSuchElementException if the stream ends without emitting.
     */
    suspend fun sendMessage(message: String): ChatOutput = sendMessageStream(message).last()

    /**
     * All results go as one message, one result per line.
     */
    suspend fun sendToolResults(results: List<String>): ChatOutput = sendMessage(results.joinToString("\n"))
}
