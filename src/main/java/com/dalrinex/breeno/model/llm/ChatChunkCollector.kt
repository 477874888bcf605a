package com.dalrinex.breeno.model.llm

import com.aallam.openai.api.chat.ChatCompletionChunk
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref
import stream.StreamChunk

/** Appends each piece of the reply to [buffer] and passes it on as a chunk. */
internal class ChatChunkCollector(
    private val buffer: StringBuilder,
    private val collector: FlowCollector<StreamChunk>,
    private val receivedChunk: Ref.BooleanRef
) : FlowCollector<ChatCompletionChunk> {
    override suspend fun emit(value: ChatCompletionChunk) {
        // Only the first choice counts; a chunk without content, such as the closing stop chunk,
        // is skipped and leaves receivedChunk unset.
        val text = value.choices.firstOrNull()?.delta?.content ?: return
        buffer.append(text)
        receivedChunk.element = true
        collector.emit(StreamChunk(text, false, false))
    }
}
