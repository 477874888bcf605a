/*
 * Defines a suspend step that receives a collector of stream chunks and emits none to it.
 */
package com.dalrinex.breeno.model.llm

import kotlinx.coroutines.flow.FlowCollector
import stream.StreamChunk

internal class ContinueCompletionStreamBlock {
    suspend fun invoke(collector: FlowCollector<StreamChunk>) {
        throw NullPointerException()
    }
}
