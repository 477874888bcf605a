package stream

import chatoutput.ChatOutput

/** One piece of a streamed reply; the final chunk carries the whole reply. */
data class StreamChunk(
    val text: String,
    val isFinal: Boolean,
    val isComplete: Boolean
) : ChatOutput
